/*
 * Moves downstream delivery to the Android main thread while emission stays on the poster's
 * thread.
 */
package com.torlario.cameralibrary.helper;

import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Rx 线程切换
 */
public class RxUtil {
    /**
     * 事件在发送方的线程（如拍照的工作线程）产生，结果切到主线程处理。
     * 订阅同步完成，订阅后立即 post 的事件不会丢失
     */
    public static <T> FlowableTransformer<T, T> rxSchedulerHelper() {
        return upstream -> upstream.observeOn(AndroidSchedulers.mainThread());
    }
}
