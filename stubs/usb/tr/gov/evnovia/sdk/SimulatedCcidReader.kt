/*
 * Stand-in for a USB smart card reader (a device, not rebuilt): a CCID reader as the host sees it
 * through UsbDeviceConnection. It takes the bulk-OUT messages of the host (PC_to_RDR_IccPowerOn,
 * IccPowerOff, GetSlotStatus, SetParameters, XfrBlock), in as many transfers as the host splits them
 * into, answers each on bulk IN in as many transfers as the host reads, and serves its string and
 * configuration descriptors on the control pipe. The card behind it (StandInCard) is reached at
 * short-APDU level, or at TPDU level, where the PPS and the T=1 blocks of the host go to the card's
 * transmission layer (T1Card), which may be given a line error or an IFS request to make after each reset.
 * Without a card its slot is empty: power-on fails with the ICC mute.
 */
package tr.gov.evnovia.sdk

import com.obvario.smartcardio.BluetoothCardTerminal
import com.obvario.smartcardio.StandInCard
import java.io.ByteArrayOutputStream

class SimulatedCcidReader(private val tpdu: Boolean, private val card: BluetoothCardTerminal.Icc? = StandInCard(),
                          private val lineError: Boolean = false, private val askIfsc: Int = 0) {
    private val out = ByteArrayOutputStream()
    private var reply = ByteArray(0)
    private var replied = 0
    private var atr: ByteArray? = null
    private var t1: T1Card? = null
    private var ppsAllowed = false

    @Synchronized
    fun write(data: ByteArray, offset: Int, length: Int): Int {
        out.write(data, offset, length)
        val message = out.toByteArray()
        if (message.size >= 10 && message.size >= 10 + le32(message, 1)) {
            out.reset()
            reply = answer(message.copyOf(10 + le32(message, 1)))
            replied = 0
        }
        return length
    }

    /** The next part of the pending reply, or -1 (time-out) when none is pending. */
    @Synchronized
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (replied >= reply.size) return -1
        val n = minOf(length, reply.size - replied)
        System.arraycopy(reply, replied, buffer, offset, n)
        replied += n
        return n
    }

    /** GET_DESCRIPTOR of a string (1 maker, 2 product) or of the configuration. */
    fun control(requestType: Int, request: Int, value: Int, buffer: ByteArray, length: Int): Int {
        if (requestType != 0x80 || request != 6) return -1
        val descriptor = when (value) {
            0x0200 -> configuration()
            0x0301 -> string("Stand-in")
            0x0302 -> string("Stand-in CCID Reader")
            else -> return -1
        }
        val n = minOf(length, descriptor.size)
        System.arraycopy(descriptor, 0, buffer, 0, n)
        return n
    }

    private fun answer(m: ByteArray): ByteArray {
        val type = m[0].toInt() and 0xFF
        val data = m.copyOfRange(10, m.size)
        return when (type) {
            0x62 -> if (card == null) message(0x80, m, 0x40 or status(), 0xFE, 0) else {
                atr = card.reset()
                t1 = T1Card(card, lineError, askIfsc)
                ppsAllowed = tpdu
                message(0x80, m, 0, 0, 0, atr!!)
            }
            0x63 -> { atr = null; message(0x81, m, status(), 0, 0) }
            0x65 -> message(0x81, m, status(), 0, 0)
            0x61 -> if (m[7].toInt() !in protocols()) message(0x82, m, 0x40 or status(), 7, 0)
                    else message(0x82, m, status(), 0, m[7].toInt(), data)
            0x6F -> when {
                atr == null -> message(0x80, m, 0x40 or status(), 0xFE, 0)
                !tpdu -> message(0x80, m, 0, 0, 0, card!!.transmit(data))
                ppsAllowed && data[0] == 0xFF.toByte() -> pps(m, data)
                else -> { ppsAllowed = false; message(0x80, m, 0, 0, 0, t1!!.block(data)) }
            }
            else -> message(0x81, m, 0x40 or status(), 0, 0)
        }
    }

    /** bmICCStatus: 0 active, 1 present and inactive, 2 no card. */
    private fun status() = if (card == null) 2 else if (atr == null) 1 else 0

    /** The card takes a PPS for a protocol it offers at the default rate (no TA1) and echoes it; else it stays mute. */
    private fun pps(m: ByteArray, data: ByteArray): ByteArray {
        val pps0 = data.getOrElse(1) { 0 }.toInt()
        val rateOk = pps0 and 0x10 == 0 || data.getOrElse(2) { 0 } == 0x11.toByte()
        val valid = data.fold(0) { x, b -> x xor b.toInt() } and 0xFF == 0 && data.size == 3 + Integer.bitCount(pps0 and 0x70)
        if (!valid || !rateOk || pps0 and 0x0F !in protocols()) return message(0x80, m, 0x40, 0xFE, 0)
        ppsAllowed = false
        return message(0x80, m, 0, 0, 0, data)
    }

    /** The protocols the ATR offers: those its TD bytes name, or T=0 when it has none. */
    private fun protocols(): Set<Int> {
        val a = atr ?: return emptySet()
        val offered = mutableSetOf<Int>()
        var y = a[1].toInt() and 0xF0
        var i = 2
        while (y != 0) {
            i += Integer.bitCount(y and 0x70)
            if (y and 0x80 == 0) break
            offered += a[i].toInt() and 0x0F
            y = a[i++].toInt() and 0xF0
        }
        return offered.ifEmpty { setOf(0) }
    }

    private fun message(type: Int, m: ByteArray, status: Int, error: Int, b9: Int, data: ByteArray = ByteArray(0)) =
        byteArrayOf(type.toByte(), data.size.toByte(), (data.size shr 8).toByte(), 0, 0, m[5], m[6],
                status.toByte(), error.toByte(), b9.toByte()) + data

    private fun string(text: String) =
        byteArrayOf((2 + 2 * text.length).toByte(), 3) + text.toByteArray(Charsets.UTF_16LE)

    /** Configuration, CCID interface, its class descriptor (dwFeatures: TPDU or short-APDU exchange), bulk OUT, bulk IN, interrupt IN. */
    private fun configuration(): ByteArray {
        val features = if (tpdu) 0x00010030 else 0x000200BE
        val ccid = byteArrayOf(0x36, 0x21, 0x10, 0x01, 0, 0x07) + le(3) + le(4000) + le(4000) + 0 +
                le(10752) + le(10752) + 0 + le(254) + le(0) + le(0) + le(features) + le(271) +
                byteArrayOf(-1, -1, 0, 0, 0, 1)
        val rest = byteArrayOf(9, 4, 0, 0, 3, 0x0B, 0, 0, 0) + ccid +
                byteArrayOf(7, 5, 0x01, 2, 64, 0, 0, 7, 5, 0x82.toByte(), 2, 64, 0, 0, 7, 5, 0x83.toByte(), 3, 8, 0, 24)
        val total = 9 + rest.size
        return byteArrayOf(9, 2, total.toByte(), (total shr 8).toByte(), 1, 1, 0, 0x80.toByte(), 50) + rest
    }

    private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    private fun le32(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF) or (b[at + 1].toInt() and 0xFF shl 8) or (b[at + 2].toInt() and 0xFF shl 16) or (b[at + 3].toInt() shl 24)
}

/**
 * The card's side of the T=1 block protocol of ISO/IEC 7816-3 with LRC, IFSC 32 (the ATR names
 * none): it takes chained I-blocks, acknowledges each but the last with an R-block, hands the whole
 * command to the card and returns the response in I-blocks of at most IFSD bytes, sending the next
 * one on each acknowledgement and the last one again on an R-block that asks for it. It answers the
 * host's S-requests RESYNCH, IFS and ABORT; an invalid block gets an R-block with the error.
 * With [lineError], the first I-block arrives damaged and the card asks for it again; with
 * [askIfsc], the card asks for that IFSC by an S(IFS request) in place of the second block of its
 * first chained response, and goes on once the host answers. An I-block above the IFSC, or a
 * fourth request in a row for the same block (the host must resynchronize after three), fails the
 * test at once, where the host would only go on sending it.
 */
class T1Card(private val card: BluetoothCardTerminal.Icc, private var lineError: Boolean = false, private var askIfsc: Int = 0) {
    private var ifsc = 32
    private var repeats = 0
    private var ns = 0
    private var nr = 0
    private var ifsd = 32
    private val command = ByteArrayOutputStream()
    private var response = ByteArray(0)
    private var sent = 0
    private var last = ByteArray(0)

    fun block(b: ByteArray): ByteArray {
        if (b.size < 4 || b.size != 4 + (b[2].toInt() and 0xFF) || lrc(b, b.size - 1) != b.last()) return r(1)
        val pcb = b[1].toInt() and 0xFF
        val inf = b.copyOfRange(3, b.size - 1)
        return when {
            pcb and 0x80 == 0 -> {
                if (lineError) return r(1).also { lineError = false }
                if (pcb shr 6 and 1 != nr) return r(2)
                if (inf.size > ifsc) throw AssertionError("an I-block of ${inf.size} bytes, above the card's IFSC $ifsc")
                nr = nr xor 1
                command.write(inf)
                if (pcb and 0x20 != 0) return r(0)
                response = card.transmit(command.toByteArray())
                command.reset()
                sent = 0
                next()
            }
            pcb and 0xC0 == 0x80 -> if (sent < response.size && pcb shr 4 and 1 == ns) (if (askIfsc > 0) s(0xC1, byteArrayOf(askIfsc.toByte())) else next())
                else if (++repeats > 3) throw AssertionError("the host asks again and again for the same block") else last
            pcb == 0xE1 && askIfsc > 0 && inf.size == 1 -> { ifsc = askIfsc; askIfsc = 0; next() }
            pcb == 0xC0 -> { ns = 0; nr = 0; drop(); s(0xE0, inf) }
            pcb == 0xC1 && inf.size == 1 -> { ifsd = inf[0].toInt() and 0xFF; s(0xE1, inf) }
            pcb == 0xC2 -> { drop(); s(0xE2, inf) }
            else -> r(2)
        }
    }

    private fun drop() {
        command.reset()
        response = ByteArray(0)
    }

    private fun next(): ByteArray {
        val n = minOf(ifsd, response.size - sent)
        val more = sent + n < response.size
        last = frame(ns shl 6 or (if (more) 0x20 else 0), response.copyOfRange(sent, sent + n))
        repeats = 0
        ns = ns xor 1
        sent += n
        return last
    }

    private fun r(error: Int) = frame(0x80 or (nr shl 4) or error, ByteArray(0))

    private fun s(pcb: Int, inf: ByteArray) = frame(pcb, inf).also { last = it; repeats = 0 }

    private fun frame(pcb: Int, inf: ByteArray): ByteArray {
        val b = byteArrayOf(0, pcb.toByte(), inf.size.toByte()) + inf + 0
        b[b.size - 1] = lrc(b, b.size - 1)
        return b
    }

    private fun lrc(b: ByteArray, n: Int) = (0 until n).fold(0) { x, i -> x xor b[i].toInt() }.toByte()
}
