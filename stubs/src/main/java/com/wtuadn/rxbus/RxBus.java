// Stand-in for the wtuadn RxBus library (not served): only the members this app calls.
// A real bus on an RxJava2 PublishSubject: events are delivered by tag and payload class on the main thread.
package com.wtuadn.rxbus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public final class RxBus {
    private static final Subject<Event> BUS = PublishSubject.<Event>create().toSerialized();

    private RxBus() {
    }

    private static final class Event {
        final String tag;
        final Object obj;

        Event(String tag, Object obj) {
            this.tag = tag;
            this.obj = obj;
        }
    }

    public static void post(String tag, Object obj) {
        BUS.onNext(new Event(tag, obj));
    }

    public static <O> Observable<O> observe(final String tag, final Class<O> cls) {
        return BUS.filter(e -> tag.equals(e.tag) && cls.isInstance(e.obj))
                .map(e -> cls.cast(e.obj))
                .observeOn(AndroidSchedulers.mainThread());
    }
}
