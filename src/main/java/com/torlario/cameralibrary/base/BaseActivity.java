/*
 * Activity base that pushes each lifecycle callback into a BehaviorSubject, so Rx streams can end
 * at a chosen event or at the opposite one. It also forces portrait and removes the title bar for
 * every subclass.
 */
package com.torlario.cameralibrary.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Activity基类
 */

public class BaseActivity extends AppCompatActivity implements LifecycleProvider {
    /**
     * Replays the latest event, so a stream that subscribes late still sees the current state.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    @Override
    public LifecycleTransformer bindUntilEvent(Object event) {
        // The event must be an ActivityEvent, or the cast throws ClassCastException.
        return bindUntilEvent((ActivityEvent) event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This must come before any setContentView in a subclass, because window features can't be
        // requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);

    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy are emitted before super, so bound streams end while the
        // activity is still intact.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("checked")
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    public <T> LifecycleTransformer<T> bindEvent(ActivityEvent event) {
        return bindUntilEvent(event);
    }

    @Override
    @SuppressWarnings("checked")
    public LifecycleTransformer bindToLifecycle() {
        // Ends a stream at the event opposite the current one when it subscribes, e.g. START pairs
        // with STOP.
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }
}
