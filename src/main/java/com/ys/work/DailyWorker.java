/*
 * Background work task whose only job is to reschedule itself. Each run works out the delay until
 * the next 05:00 local time, enqueues a new one-time request of this same class with that delay,
 * and reports success. The first request is not enqueued here.
 */
package com.ys.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DailyWorker extends Worker {

    private Context context= null;



    public DailyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;
    }

    @NonNull
    @Override
    public Result doWork() {

        Calendar currentCal = Calendar.getInstance();
        Calendar specificCal = Calendar.getInstance();
        // Seconds are set to zero but milliseconds are not, so the target keeps the current
        // millisecond fraction.
        specificCal.set(Calendar.HOUR_OF_DAY,5);
        specificCal.set(Calendar.MINUTE,0);
        specificCal.set(Calendar.SECOND,0);
        //如果之前的时间点则第二天
        if(specificCal.before(currentCal)){
            // Example: at 06:30 the 05:00 target has already passed, so it moves to 05:00
            // tomorrow, giving a delay of 22.5 hours.
            specificCal.add(Calendar.HOUR_OF_DAY,24);
        }

        // Never negative, because the step above moved any past target forward. At exactly the
        // target moment it is 0.
        long delay = specificCal.getTimeInMillis()-currentCal.getTimeInMillis();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DailyWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("DailyWorker")
                .build();
        // Plain enqueue is used rather than unique work, so enqueuing a first request twice would
        // run two parallel chains.
        WorkManager.getInstance(context).enqueue(workRequest);

        return Result.success();
    }



}
