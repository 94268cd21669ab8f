package me.calbevel.easymark.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.calbevel.easymark.cloud.task.CloudSyncManager;

/**
 * Runs the sync workers. CloudSyncManager starts it (wakeService and every enqueue) and stops it
 * when its last worker ends; each start hands the worker pool to CloudSyncManager.syncRepos, which
 * starts a worker for every repository that has work.
 */
public class CloudStorageService extends Service {

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CloudSyncManager.syncRepos(this, executor);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Workers still running finish their current pass; no new work is accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
