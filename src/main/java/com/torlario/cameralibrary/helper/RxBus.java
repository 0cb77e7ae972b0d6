/*
 * Process-wide event bus: posts from any thread are serialized into one PublishProcessor, and each
 * subscriber gets only later events of the requested type, subclasses included.
 */
package com.torlario.cameralibrary.helper;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * 事件总线，任何线程都可 post
 */
public class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Flowable<T> toFlowable(Class<T> type) {
        return bus.ofType(type);
    }
}
