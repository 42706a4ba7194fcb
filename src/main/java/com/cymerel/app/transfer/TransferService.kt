package com.cymerel.app.transfer

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.cymerel.app.EzApp
import com.cymerel.app.MainActivity
import com.cymerel.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransferService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var worker: Job? = null
    private val queue: TransferQueue get() = (application as EzApp).transfers

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("transfers", "文件传输", NotificationManager.IMPORTANCE_LOW))
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, "transfers")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("cymeRel · 文件传输")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 先进入前台,实际传输放进协程。
        try {
            // Id 17 is reused for progress updates, so they replace this foreground notification
            // instead of adding another.
            startForeground(17, notification("正在准备传输"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            // 系统拒绝进入前台时会抛异常:把任务标记为中断,服务退出。
            queue.interruptAll("系统暂不允许后台传输，请回到应用后重试")
            stopSelf()
            return Service.START_NOT_STICKY
        }
        val w = worker
        // Repeated start commands reuse a running worker, so the queue never runs twice at once.
        if (w == null || !w.isActive) {
            worker = scope.launch {
                val wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cymeRel:transfer").apply {
                    // Not reference-counted, so the single release in finally frees it however
                    // often it was acquired.
                    setReferenceCounted(false)
                    // Timeout of 6 × 60 × 60 × 1000 = 21,600,000 ms (6 hours), after which the
                    // lock lapses.
                    acquire(6 * 60 * 60 * 1000L)
                }
                // 进度通知按第一个进行中的任务刷新,用 SystemClock 节流为每秒至多一次。
                val progress = launch {
                    var lastRefresh = 0L
                    queue.tasks.collect { ts ->
                        val cur = ts.firstOrNull { it.active } ?: return@collect
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastRefresh >= 1000) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33. The
                            // timer advances only when a notification is posted.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                // Integer division, e.g. 1536 bytes shows as 1 KB.
                                getSystemService(NotificationManager::class.java).notify(17, notification("${cur.name} · ${cur.done / 1024} KB"))
                                lastRefresh = now
                            }
                        }
                    }
                }
                try {
                    // 队列在 IO 线程上执行；回到主线程前新加入的任务也会执行。
                    do withContext(Dispatchers.IO) { queue.runQueue() } while (queue.tasks.value.any { it.state == TransferState.QUEUED })
                } finally {
                    // The finally block also runs on cancellation or failure, so the wake lock,
                    // notification and service are always cleaned up.
                    progress.cancel()
                    if (wake.isHeld) wake.release()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // START_NOT_STICKY:进程被杀后不自动重启。
        return Service.START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // 前台服务时限已到:标记任务中断并停止服务。
        queue.interruptAll("系统后台传输时限已到，请回到应用重试")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // 仍有进行中的任务时把它们标记为中断。
        if (queue.tasks.value.any { it.active }) queue.interruptAll("后台服务已停止，请重新传输")
        // Cancelling the scope also cancels the worker, which runs its finally block.
        scope.cancel(); super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
