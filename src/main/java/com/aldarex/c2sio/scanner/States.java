/*
 * Scanner lifecycle state: Scanning after a successful start, Stopped otherwise.
 */
package com.aldarex.c2sio.scanner;

public enum States {
  Scanning,
  Stopped
}
