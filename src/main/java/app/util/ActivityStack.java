/*
 * Tracks activities in one static Stack so that any code can finish them by identity, by class or
 * all at once. Nothing here adds activities on its own: callers push them and remove them.
 * finishActivity, finishTop, finishAllOf and finishAllExcept remove each entry they finish.
 * finishAll clears the whole stack after finishing. finishOthers finishes activities but leaves
 * their entries in place. size reads the stack without a null check, so push or removeActivity
 * must have created it first.
 */
package app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance. The
     * stack itself is static and shared regardless of instance.
     */
    public static volatile ActivityStack instance;
    public static Stack<Activity> activityStack;

    public static ActivityStack getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    /**
     * 入栈
     */
    public void push(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        // Appends at the top, so peek and finishTop see the most recently pushed activity.
        activityStack.add(activity);
    }

    /**
     * 获取栈顶的Activity（不出栈）
     *
     * @return 栈顶的Activity
     */
    public Activity peek() {
        Activity result = null;
        if (activityStack != null && !activityStack.isEmpty()) {
            result = activityStack.lastElement();
        }
        return result;
    }

    /**
     * finish all activity of application stack safely and quietly
     */
    public void finishAllSafely() {
        // Any exception from finishAll is swallowed. A failure partway through leaves the later
        // activities unfinished and the stack uncleared.
        try {
            finishAll();
        } catch (Exception e) {
        }
    }

    /**
     * finish the last activity of stack
     */
    public void finishTop() {
        if (activityStack != null && !activityStack.isEmpty()) {
            Activity activity = activityStack.lastElement();
            finishActivity(activity);
        }
    }

    /**
     * finish chosen activity of stack
     */
    public void finishActivity(Activity activity) {
        // A null activity is ignored. A non-null one is finished even when the stack was never
        // created.
        if (activity != null) {
            if (activityStack != null) {
                activityStack.remove(activity);
            }
            activity.finish();
        }
    }

    /**
     * finish all activities of the given class
     */
    public void finishAllOf(Class<?> clazz) {
        if (activityStack != null)
            // iterate over a copy, finishActivity removes from the stack
            for (Activity activity : new ArrayList<>(activityStack)) {
                // Matches the exact class only; subclasses of clazz are not finished.
                if (activity.getClass().equals(clazz)) {
                    finishActivity(activity);
                }
            }
    }

    /**
     * finish all activity of application stack
     */
    public void finishAll() {
        if (activityStack != null) {
            // Walks from top to bottom, so the newest activity is finished first. Null entries are
            // skipped, and the stack is cleared only after the loop.
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                if (activityStack.get(i) != null) {
                    activityStack.get(i).finish();
                }
            }
            activityStack.clear();
        }

    }

    /**
     * finish all activities except current activity
     */
    public void finishOthers(Activity activity) {
        if (activityStack != null) {
            Iterator itor = activityStack.iterator();

            for (; itor.hasNext(); ) {
                if (itor.hasNext()) {
                    Activity act = (Activity) itor.next();
                    // Compares by reference. Finished activities stay in the stack until
                    // removeActivity is called for them.
                    if (act != null && act != activity) {
                        act.finish();
                    }
                }
            }
        }
    }

    /**
     * finish all activities except those of the chosen class
     */
    public void finishAllExcept(Class<?> clazz) {
        if (activityStack != null)
            // iterate over a copy, finishActivity removes from the stack
            for (Activity activity : new ArrayList<>(activityStack)) {
                // Exact class comparison, so subclasses of clazz are finished as well.
                if (!activity.getClass().equals(clazz)) {
                    finishActivity(activity);
                }
            }
    }

    /**
     * 栈中数量
     */
    public int size() {
        return activityStack.size();
    }

    public Boolean hasActivity(Class<?> clazz) {
        if (activityStack != null)
            for (Activity activity : activityStack) {
                // Logs every inspected class name at error level until the first exact match
                // returns true.
                AppLogger.INSTANCE.logError(activity.getClass().getName());
                if (activity.getClass().equals(clazz)) {
                    return true;
                }
            }
        return false;
    }

    public void removeActivity(Activity activity) {
        // Creates an empty stack if none exists, so a later size call does not hit a null stack.
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        activityStack.remove(activity);
    }

}
