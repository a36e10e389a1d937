/*
 * Android helpers for files and Uris. They look up MIME types and extensions, insert MediaStore
 * image rows, launch a system crop screen, copy a content Uri into a local file and split a Uri's
 * data into 2MB temporary parts. toFile puts its default copies in the app's external Pictures
 * folder. clearUselessFiles later deletes files there, and VideoParts entries beside it, unless an
 * upload record in MireZoDB still holds their path.
 */
package com.mirezo.library.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.db.MireZoDB
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

//// region 内部文件操作
internal val mimeTypeMap: MimeTypeMap by lazy { MimeTypeMap.getSingleton() }

fun getMimeType(file: File): String {
    // 文件不存在、是目录或没有扩展名时返回 "file/*"
    var mimeType = "file/*"
    if (file.exists() && !file.isDirectory) {
        val extension = file.name.substringAfterLast('.', "")
        if (extension.isEmpty()) return mimeType
        mimeType = mimeTypeMap.getMimeTypeFromExtension(extension) ?: "file/*"
    }
    return mimeType
}

/**
 * The JvmName keeps this getter from compiling to getMimeType(File), which would clash with the
 * function above on the JVM.
 */
val File.mimeType: String @JvmName("mimeTypeOf") get() = getMimeType(this)

/**
 * Content Uris take their extension from the resolver's MIME type, and file Uris take it from the
 * path; any other scheme gives null.
 */
fun getExtension(uri: Uri) =
    when (uri.scheme) {
        ContentResolver.SCHEME_CONTENT -> {
            val type = try {
                Utils.getApp().contentResolver.getType(uri)
            } catch (e: Exception) {
                null
            }
            mimeTypeMap.getExtensionFromMimeType(type)
        }
        ContentResolver.SCHEME_FILE -> uri.path?.let { path ->
            // Takes text after the last dot of the file name: "/a.b/clip" gives "".
            if (path.isBlank()) null else path.substringAfterLast('/').substringAfterLast('.', "")
        }
        else -> null
    }

fun Uri.getFileExtension(): String? = getExtension(this)

/**
 * Inserts an image row named fileName and returns its Uri, or null when insert gives none, so the
 * caller can write the image into it. From Android Q on it goes under Pictures/mirezo; before that
 * no relative path is set.
 */
fun createMediaStoreImageUri(fileName: String, mimeType: String): Uri? {
    val volumeName =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        } else "external"
    val collection = MediaStore.Images.Media.getContentUri(volumeName)
    val newImage =
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "mirezo"
                )
        }
    return Utils.getApp().contentResolver.insert(collection, newImage)
}

/**
 * Only file Uris whose path contains the package name count, so content Uris always return false.
 */
fun Uri.isAppFile(): Boolean {
    return this.scheme == "file" && this.path?.contains(AppUtils.getAppPackageName()) == true
}
//// endregion

//region outside
/**
 * @param outputX 输出图像大小
 */
fun startCropActivity(
    context: Activity,
    dataUri: Uri,
    aspectX: Int? = 1,
    aspectY: Int? = 1,
    outputX: Int? = 100,
    outputY: Int? = 100,
    output: Uri?,
    requestCode: Int,
) {
    // The grant flags on Android N and later let the crop app read dataUri and write to output; a
    // null aspect or size argument leaves that extra out.
    val intent =
        Intent("com.android.camera.action.CROP").apply {
            if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.N) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            setDataAndType(dataUri, "image/*")
            putExtra("crop", true)
            putExtra("scale", true)
            aspectX?.let { putExtra("aspectX", it) }
            aspectY?.let { putExtra("aspectY", it) }
            outputX?.let { putExtra("outputX", it) }
            outputY?.let { putExtra("outputY", it) }
            putExtra(MediaStore.EXTRA_OUTPUT, output)
            putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            putExtra("return-data", false)
            putExtra("noFaceDetection", false)
        }
    ActivityUtils.startActivityForResult(context, intent, requestCode)
}
//endregion

//region inside
fun toFile(uri: Uri, destDir: File? = null): File? {
    // File Uris are returned as their File without copying, so destDir has no effect for them.
    if (uri.scheme == "file") return uri.toFile()
    val inputStream = Utils.getApp().contentResolver.openInputStream(uri)
    val destFile: File?
    if (inputStream != null) {
        val k = 1024
        val buffer = ByteArray(k * k)//1MB
        var len: Int
        // destDir, when given, is the file written to, not a folder. Otherwise the copy is named
        // from the current millis plus the Uri's extension, e.g. "<millis>.jpg", in the external
        // Pictures folder.
        destFile = if (destDir != null) {
            destDir
        } else {
            val fileName = "${System.currentTimeMillis()}." + getExtension(uri)
            File(Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)
        }
        FileUtils.createFileByDeleteOldFile(destFile)
        val fos = FileOutputStream(destFile)
        while (inputStream.read(buffer).also { len = it } != -1) {
            fos.write(buffer, 0, len)
        }
        inputStream.close()
        fos.flush()
        fos.close()
    } else return null

    return destFile
}

/**
 * The JvmName separates this extension from the top-level uriToFile below, since both would
 * otherwise compile to uriToFile(Uri, File).
 */
@JvmName("uriToFileOf")
fun Uri.uriToFile(destDir: File? = null): File? = toFile(this, destDir)

fun uriToFile(uri: Uri, destDir: File? = null): File? = toFile(uri, destDir)

fun Uri.resolveUploadFile(): File? = toFile(this)

/**
 * Returns parts named split_0.tmp, split_1.tmp and so on in destDir, each at most 2MB; a 5MB input
 * gives two 2MB parts and one 1MB part. Any exception returns an empty list, though parts already
 * written stay on disk.
 */
fun splitFileFromUri(uri: Uri, destDir: File): ArrayList<File> {
    val fileList = ArrayList<File>()
    try {
        val inputStream = Utils.getApp().contentResolver.openInputStream(uri)
        if (inputStream == null) {
            LogUtils.eTag("splitFileFromUri", "文件不存在")
            return fileList
        } else {
            var i = 0
            while (true) {
                // Stops after the part in which the stream ends.
                if (!writeSplitPart(inputStream, destDir, i, fileList)) break
                i++
            }
            inputStream.close()
        }
    } catch (e: Exception) {
        CrashReport.postCatchedException(e)
        return arrayListOf()
    }
    return fileList
}

// 辅助函数: 写入分割后的文件
private fun writeSplitPart(
    inputStream: InputStream,
    destDir: File,
    index: Int,
    fileList: ArrayList<File>,
): Boolean {
    // length is this part's remaining 2MB budget, and each read asks for at most 1MB of it. The
    // file is listed before writing, so the part in which the stream ends is returned too.
    val destFile = File(destDir, "split_$index.tmp")
    val k = 1024
    val buffer = ByteArray(k * k)// 1MB
    var len: Int
    FileUtils.createFileByDeleteOldFile(destFile)
    fileList.add(destFile)
    val fos = FileOutputStream(destFile)
    var length = 2 * k * k
    while (length > 0) {
        len = inputStream.read(buffer, 0, minOf(k * k, length))
        // 流已读完时 read 返回 -1，不写入
        if (len > 0) fos.write(buffer, 0, len)
        length -= len
        // Only the end of the stream (-1) ends this part and all splitting; a short read does not.
        // When the input is an exact multiple of 2MB, the final part is an empty file.
        if (len < 0) {
            fos.flush()
            fos.close()
            return false
        }
    }
    fos.flush()
    fos.close()
    return true
}

/**
 *  清除缓存文件
 */
suspend fun clearUselessFiles(context: Context) {
    // Collects the contents of toFile's default copy folder plus the entries in its parent named
    // VideoParts followed by one character and a number.
    val fileList = ArrayList<File>()
    val filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    fileList.addAll(FileUtils.listFilesInDir(filesDir))
    val filesParentDir = filesDir?.parentFile?.let {
        // The regex needs at least two digits: "VideoParts_12" and "VideoParts_-1.5" match, while
        // "VideoParts_5" does not.
        val regex = Regex("-?[0-9]+\\.?[0-9]+")
        FileUtils.listFilesInDirWithFilter(it) { file ->
            val fileName = file.name
            (fileName.startsWith("VideoParts") &&
                    regex.matches(fileName.substring(11)))
        }
    }
    filesParentDir?.let { fileList.addAll(it) }
    //保留上传记录中仍引用的文件
    val paths = ArrayList<String>()
    MireZoDB.mediaUploadDao.let {
        it.queryAll().forEach { mediaUploadInfo ->
            paths.add(mediaUploadInfo.videoCover)// 缓存分割视频缩略图
            paths.add(mediaUploadInfo.destDir)// 缓存分割视频文件的目录
        }
    }
    // A file is kept only when its path string exactly equals a stored videoCover or destDir
    // value.
    fileList.removeAll(fileList.filter { paths.contains(it.path) })
    try {
        // One try wraps the whole loop, so the first failing delete stops the remaining deletions
        // and is only reported.
        fileList.forEach {
            // 文件手动删除
            FileUtils.delete(it)
        }
    }catch (e : Exception) {
        CrashReport.postCatchedException(e)
    }
}
//endregion
