package com.drarevel.android.video;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fragment without a view that tells its observers the lifecycle of the Activity it is added to.
 * An observer added later is first brought up to the current state, event by event.
 */
public class FragmentObservable extends Fragment {

    public enum Event {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }

    public interface LifeCycleObserver {
        void onStateChanged(Event event);
    }

    private final List<LifeCycleObserver> observers = new CopyOnWriteArrayList<>();
    // The last event, null before ON_CREATE.
    private Event lastEvent;

    public void addLifeCycleObserver(LifeCycleObserver observer) {
        observers.add(observer);
        if (lastEvent == null || lastEvent == Event.ON_DESTROY) {
            return;
        }
        observer.onStateChanged(Event.ON_CREATE);
        // Started after ON_START, ON_RESUME or ON_PAUSE; only created after ON_CREATE or ON_STOP.
        if (lastEvent == Event.ON_START || lastEvent == Event.ON_RESUME || lastEvent == Event.ON_PAUSE) {
            observer.onStateChanged(Event.ON_START);
        }
        if (lastEvent == Event.ON_RESUME) {
            observer.onStateChanged(Event.ON_RESUME);
        }
    }

    public boolean isInMultiWindowMode() {
        Activity activity = getActivity();
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    private void dispatch(Event event) {
        lastEvent = event;
        for (LifeCycleObserver observer : observers) {
            observer.onStateChanged(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatch(Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatch(Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatch(Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Event.ON_STOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Event.ON_DESTROY);
    }
}
