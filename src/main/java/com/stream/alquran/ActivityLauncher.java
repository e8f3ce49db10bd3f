/*
 * Starts activities either from a ready intent or from a class name resolved against the caller's
 * package. Both routes call ActivityHooks.prepare and then pass an ActivityStarter wrapping the
 * activity and intent to ActivityHooks.launch. A named class that is not an Activity is instead
 * instantiated, and its runIntent methods are called with the calling activity.
 */
package com.stream.alquran;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    /** Start an activity. */
    public static void startActivityIntent(
            final Activity activity,
            final Intent activityIntent) {
        ActivityHooks.prepare();
        ActivityHooks.launch(activity, new ActivityStarter(
                activity,
                activityIntent));
    }

    /** Load an activity given a high level activity name tag. */
    public static void launchActivityByName(
            final Activity activity,
            final String className,
            final String genericActivityName) {
        // Joins package and class name, so package com.stream.alquran and className Foo give
        // com.stream.alquran.Foo.
        final StringBuilder sb = new StringBuilder()
                .append(activity.getPackageName())
                .append(".")
                .append(className);
        final String activityName = sb.toString();

        try {
            final Class<?> activityClass = Activity.class;
            final Class<?> someClass = Class.forName(activityName);

            // Activity subclasses get FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already in
            // the task, the activities above it are finished.
            if (activityClass.isAssignableFrom(someClass)) {
                final Intent intent = new Intent(activity, someClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHooks.prepare();
                ActivityHooks.launch(activity, new ActivityStarter(
                        activity,
                        intent));
            } else {
                // Needs an accessible no-argument constructor; a missing class or a failed
                // construction returns silently.
                final Object instance = someClass.newInstance();
                final Method[] methods = someClass.getDeclaredMethods();

                for (Method method : methods) {
                    final String methodName = method.getName();

                    if (methodName.equals("runIntent")) {
                        try {
                            // Exceptions thrown inside runIntent are dropped, so any later
                            // runIntent overloads still run.
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                            /* empty */
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException | IllegalAccessException e) {
            /* empty */
        }
    }
}
