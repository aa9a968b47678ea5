/*
 * Keeps activities in one shared static stack so they can be closed together or by class.
 * addActivity creates the stack on first use, so the other methods depend on at least one add
 * having run first. finishActivitiesByClass goes through finishActivity, which both drops an
 * activity from the stack and finishes it, while finishAll only empties the stack.
 */
package com.share.book.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

public class AppActivityManager {
    private static AppActivityManager instance = null;
    private static Stack<Activity> activityStack = null;

    private AppActivityManager() {
    }

    public static AppActivityManager getInstance() {
        if (null == instance) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    public void finishAll(Context exitContext) {
        try {
            // 只清空栈，不结束 Activity
            activityStack.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishActivitiesByClass(Class<?> cls){
        try{
            // 遍历副本，避免遍历时删除元素
            for (Activity activity : new ArrayList<Activity>(activityStack)){
                // Only the exact runtime class matches; subclasses of cls are left running.
                if (activity.getClass().equals(cls)){
                    finishActivity(activity);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }
}
