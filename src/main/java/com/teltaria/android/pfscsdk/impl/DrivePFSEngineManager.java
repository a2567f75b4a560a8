/*
 * Watches queue events and submits a DrivePFSEngineTask to the PFSEngineThreadExecutor when a job
 * is queued while no engine run is in progress. Only catchBeginQueuing acts; the other three queue
 * callbacks just log and return Result(0). The task is given this manager as its listener, and the
 * start and end callbacks share two flags with catchBeginQueuing. isDrivePFSEngineStopping marks
 * the idle state. isQueuedWhileDriving records queuing during a run, so the end callback submits
 * one more run instead of dropping the job.
 */
package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.IQueueListener;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.task.DrivePFSEngineTask;

/**
 * andredのタスクキューへの登録を監視し、PFS Engineが停止中であれば起動するクラスです。<br/>
 * タスクの実行には{@link PFSEngineThreadExecutor}を用います。
 */
public final class DrivePFSEngineManager implements IQueueListener, DrivePFSEngineListener {
    /**
     * PFS Engineが停止中の場合、trueになります。<br/>
     * このフラグを見て、PFS Engineを新たにスレッドプールに請け合わせるようにします。<br/>
     * このフラグが参照されるのは{@link #catchBeginQueuing}なので、
     * PFS Engine走行中にキューへの登録があっても新たな請け合いは行いません。<br/>
     */
    private volatile boolean isDrivePFSEngineStopping = true;

    /**
     * PFS Engine走行中にキューへの登録があった場合、trueになります。
     */
    private boolean isQueuedWhileDriving = false;

    public Result catchBeginDequeuing() {
        int logId = 2031616;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        return new Result(0);
    }

    /**
     * Synchronized together with the block in onEndDrivePFSEngine, so a queuing event cannot fall
     * between the end callback's check of isQueuedWhileDriving and its setting of
     * isDrivePFSEngineStopping.
     */
    public synchronized Result catchBeginQueuing() {
        int logId = 2031617;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        // PFS Engineが停止中の場合（requester側でジョブを登録した時）にPFS Engineを起動する。
        // isDrivePFSEngineStoppingはPFS EngineのスレッドがStart/Finishしたという通知で変更されるフラグ。
        if (isDrivePFSEngineStopping) {
            PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
            // If the executor or the engine is missing, this returns success without submitting
            // anything and leaves the stopped flag true, so the next queuing event tries again.
            if (exec == null) {
                // タスク実行可能スレッドにタスクを追加できなかった場合
                // （タスク実行可能スレッドが取得できない）
                if (LogUtility.isLoggable()) {
                    LogUtility.leave(logId, 1);
                }
                // fallback対応として、SUCCESSをリターンする。
                return new Result(0);
            }
            if (exec.pfsEngine == null) {
                // PFSEngineのインスタンスが存在しない場合
                if (LogUtility.isLoggable()) {
                    LogUtility.leave(logId, 2);
                }
                // fallback対応として、SUCCESSをリターンする。
                return new Result(0);
            }
            DrivePFSEngineTask task = new DrivePFSEngineTask(exec.pfsEngine, this);
            exec.executeConcurrently(task);
            // The flag is cleared right after submission, not only when the task starts. A second
            // queuing before the task runs is therefore recorded as queued-while-driving rather
            // than starting a duplicate task.
            isDrivePFSEngineStopping = false;
        } else {
            // Any number of queuings during one run collapse into this one flag, so at most one
            // follow-up run is submitted.
            isQueuedWhileDriving = true;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        return new Result(0);
    }

    public Result catchEndDequeuing() {
        int logId = 2031618;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        return new Result(0);
    }

    public Result catchEndQueuing() {
        int logId = 2031619;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        return new Result(0);
    }

    /**
     * PFS Engineのスレッドが終了された時に呼ばれるメソッドです。
     * @param result 終了時のリザルトです。
     */
    public void onEndDrivePFSEngine(Result result) {
        int logId = 2031620;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        synchronized (this) {
            // For example, job A starts run 1 and job B is queued during it, which sets the flag.
            // When run 1 ends, the flag is cleared and run 2 is submitted while the stopped flag
            // stays false. If nothing is queued during run 2, its end marks the engine stopped.
            if (isQueuedWhileDriving) {
                isQueuedWhileDriving = false;
                PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
                // If the executor or engine is gone, control falls through to marking the engine
                // stopped, so a later catchBeginQueuing can start it again.
                if (exec != null && exec.pfsEngine != null) {
                    exec.executeConcurrently(new DrivePFSEngineTask(exec.pfsEngine, this));
                    return;
                }
            }
            isDrivePFSEngineStopping = true;
        }
    }

    /**
     * PFS Engineのスレッドが開始された時に呼ばれるメソッドです。
     */
    public void onStartDrivePFSEngine() {
        int logId = 2031621;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0);
        }
        // Written outside the lock; the field is volatile, so catchBeginQueuing sees the change.
        isDrivePFSEngineStopping = false;
    }
}
