/*
 * Process-wide event bus: publish pushes any object into one PublishSubject, and listen filters
 * that stream by class.
 */
package tr.gov.evnovia.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    /**
     * Subscribers receive only events published after they subscribe.
     */
    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
