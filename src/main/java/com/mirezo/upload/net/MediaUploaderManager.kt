/*
 * Keeps upload tasks keyed by target path and runs at most three at once. scopeMap holds every
 * registered task, sortList keeps their registration order and runningScopeMap holds the started
 * ones. startUpload starts a task only when a slot is free and its status is 1. onScopeFinished
 * frees the slot, drops a finished task whose status is 5, then starts waiting status-1 tasks in
 * registration order until three run. Public methods are synchronized on the object, so the maps
 * and list change under one lock.
 */
package com.mirezo.upload.net

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.net.response.MediaUploadInfo
import com.mirezo.library.utils.getFileExtension
import com.mirezo.upload.net.response.MediaEditInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object MediaUploaderManager {

    /**
     * A plain list, changed only from synchronized methods.
     */
    private val sortList by lazy { arrayListOf<String>() }

    private val scopeMap: ConcurrentHashMap<String, UploadScope> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ConcurrentHashMap() }

    private val runningScopeMap: ConcurrentHashMap<String, UploadScope> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ConcurrentHashMap() }

    // 媒资备份存放的根文件夹
    val mediaBackDir by lazy {
        File(Utils.getApp().getExternalFilesDir(null), "MediaBack")
    }

    @Synchronized
    fun pauseUpload(destDir: String) {
        // Only cancels the scope. It stays in scopeMap, and in runningScopeMap if it was there.
        if (scopeMap.containsKey(destDir)) {
            scopeMap[destDir]!!.cancel()
        }
    }

    @Synchronized
    fun resume(destDir: String) {
        scopeMap[destDir]?.start()
    }

    @Synchronized
    fun cancel(destDir: String) {
        scopeMap[destDir]?.delete()
    }

    /**
     * A new task under mediaBackDir: a directory of parts for video and audio, the cached file
     * itself for an image. It is registered before its work can call startUpload, which waits on
     * this lock.
     */
    @Synchronized
    fun fetchUploadScopeNeverNull(mediaEditInfo: MediaEditInfo): UploadScope {
        val timestamp = System.currentTimeMillis()
        FileUtils.createOrExistsDir(mediaBackDir)
        // Images keep the source extension, as in 12345.jpg; other types use the bare timestamp as
        // a directory name.
        val name = if (mediaEditInfo.mssType == 3) "$timestamp.${mediaEditInfo.uri.getFileExtension()}" else "$timestamp"
        return register(UploadScope(mediaEditInfo, File(mediaBackDir, name), timestamp))
    }

    /**
     * A saved task: the scope still held for its destDir, else one restored from the record.
     */
    @Synchronized
    fun fetchUploadScopeNeverNull(mediaUploadInfo: MediaUploadInfo): UploadScope {
        return scopeMap[mediaUploadInfo.destDir] ?: register(UploadScope(mediaUploadInfo))
    }

    private fun register(scope: UploadScope): UploadScope {
        val destDir = scope.targetFileOrDir.path
        scopeMap[destDir] = scope
        // A path registered again keeps its first place in the order, though its scope is
        // replaced.
        if (!sortList.contains(destDir)) sortList.add(destDir)
        return scope
    }

    @Synchronized
    fun onScopeFinished(destDir: String) {
        val finishedScope = runningScopeMap.remove(destDir)
        if (finishedScope != null) {
            if (finishedScope.status == 5) {
                // 已完成
                sortList.remove(destDir)
                scopeMap.remove(destDir)
            }
        }
        // Refills free slots in registration order. Tasks with any other status are skipped and
        // stay registered.
        for (key in sortList) {
            if (runningScopeMap.size >= 3) break
            val scope = scopeMap[key]
            if (scope != null && scope.status == 1) {
                runningScopeMap[key] = scope
                scope.startProcess()
            }
        }
    }

    @Synchronized
    fun startUpload(destDir: String) {
        // Returns without effect when three tasks run, or when this task is already running or
        // unknown. A waiting task with status 1 is picked up later by onScopeFinished.
        if (runningScopeMap.size >= 3) return
        if (runningScopeMap.containsKey(destDir)) return
        if (!scopeMap.containsKey(destDir)) return
        val scope = scopeMap[destDir]!!
        if (scope.status == 1) {
            runningScopeMap[destDir] = scope
            scope.startProcess()
        }
    }

}
