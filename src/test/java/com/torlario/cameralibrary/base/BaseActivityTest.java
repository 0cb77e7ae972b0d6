/*
 * Checks that BaseActivity can host a layout and that its RxLifecycle bindings end streams at the
 * right event. A stream bound until DESTROY survives PAUSE, while one bound to the lifecycle after
 * resume ends at PAUSE.
 */
package com.torlario.cameralibrary.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlario.cameralibrary.R;
import com.trello.rxlifecycle2.android.ActivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void boundStreamsEndWithTheirLifecycleEvent() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        activity.setContentView(R.layout.activity_image_preview);
        // Finding the layout's view pager shows that setContentView worked on this activity.
        assertNotNull(activity.findViewById(R.id.vpPreview));

        PublishSubject<Integer> source = PublishSubject.create();
        TestObserver<Integer> untilDestroy = source.compose(activity.<Integer>bindUntilEvent(ActivityEvent.DESTROY)).test();
        // Subscribed after RESUME: bindToLifecycle ends at the opposite event, PAUSE.
        TestObserver<Integer> toLifecycle = source.compose(activity.<Integer>bindToLifecycle()).test();

        // Pausing ends only the lifecycle-bound stream; stop and destroy then end the other one.
        controller.pause();
        assertTrue(toLifecycle.isTerminated());
        assertFalse(untilDestroy.isTerminated());
        controller.stop().destroy();
        assertTrue(untilDestroy.isTerminated());
    }
}
