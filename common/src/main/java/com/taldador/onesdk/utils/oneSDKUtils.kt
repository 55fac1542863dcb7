/*
 * Groups stateless helpers in one companion object: hashing and encoding wrappers, device, memory,
 * storage and network queries, input validation, clipboard access, key-value persistence and
 * request signing. Signing runs from sortAndSHA256 through getJsonSort into getSHA256, which hands
 * the work to oneSDKEncryptionUtils. The verificat* checks call isEmail and getValueFromXML and
 * show each failure as a toast through oneSDKToastUtils. The only state is the private preferences
 * file "file", shared by permanentSave and permanentLoad. Empty input is handled in one of two
 * ways: require throws IllegalArgumentException, or an error is logged and a default value is
 * returned.
 */
package com.taldador.onesdk.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import com.taldador.onesdk.R
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import java.io.BufferedReader
import java.io.FileReader
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Date
import java.util.TreeMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

class oneSDKUtils {
    companion object {
        val TAG: String = "oneSDKUtils"

        /**
         * 获取Md5加密字符串
         */

        fun getMd5(str: String): String {
            // require throws IllegalArgumentException on an empty string, so callers get an
            // exception rather than a hash of nothing.
            require(str.length > 0) { "getMd5 str cannot be empty" }
            return oneSDKEncryptionUtils.getMD5Str(str)
        }

        /**
         * 获取SHA256加密字符串
         */

        @JvmStatic
        fun getSHA256(str: String): String {
            require(str.length > 0) { "getSHA256 str cannot be empty" }
            return oneSDKEncryptionUtils.getSHA256Str(str)
        }

        /**
         * Base64编码
         */

        @JvmStatic
        fun base64Encode(str: String): String {
            require(str.length > 0) { "base64Encode str cannot be empty" }
            // toByteArray encodes with UTF-8 by default, and base64Decode rebuilds the string with
            // Kotlin's UTF-8 default, so the two round-trip non-ASCII text.
            return oneSDKBase64Utils.encode(str.toByteArray())
        }

        /**
         * Base64解码
         */

        fun base64Decode(str: String): String {
            require(str.length > 0) { "base64Decode str cannot be empty" }
            return String(oneSDKBase64Utils.decode(str))
        }

        /**
         * URL编码
         */

        fun urlEncode(url: String): String {
            require(url.length > 0) { "urlEncode url cannot be empty" }
            // This is form encoding, so spaces become "+": for example, "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(url, "UTF-8")
        }

        /**
         * URL解码
         */

        fun urlDecode(str: String): String {
            require(str.length > 0) { "urlDecode str cannot be empty" }
            return URLDecoder.decode(str, "UTF-8")
        }

        /**
         * 获取时间戳
         */

        fun getTime(): String {
            // Gives epoch milliseconds as a decimal string, not a formatted date.
            return Date().time.toString()
        }

        /**
         * 获取Manifest中的参数
         */

        @JvmStatic
        fun getMetaData(context: Context, str: String): String {
            if (str.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "getMetaData str is null")
                return ""
            }
            val appInfo: ApplicationInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // 纯数字的值(如 isAPK 1)在 Manifest 中存为整数
            val value = if (appInfo.metaData?.get(str) == null) "" else appInfo.metaData.get(
                str
            ).toString()
            return value
        }

        /**
         * 检查是否联网
         */

        @JvmStatic
        fun isConnectNetwork(context: Context): Boolean {
            // Only Wi-Fi or cellular transport on the active network counts as connected; any
            // other transport returns false.
            return isWifi(context) || isMobile(context)
        }

        /**
         * 检查是否连接WIFI
         */

        fun isWifi(context: Context): Boolean {
            val mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo: NetworkCapabilities? = mConnectivityManager.getNetworkCapabilities(
                mConnectivityManager.activeNetwork)
            // Null capabilities, for example when there is no active network, count as not
            // connected.
            return if (netInfo != null && netInfo.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)) true else false
        }

        /**
         * 检查是否连接移动网络
         */

        fun isMobile(context: Context): Boolean {
            val mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo: NetworkCapabilities? = mConnectivityManager.getNetworkCapabilities(
                mConnectivityManager.activeNetwork)
            return if (netInfo != null && netInfo.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR)) true else false
        }

        /**
         * 获取Android SDK版本
         */

        @JvmStatic
        fun getSDK(): Int {
            return android.os.Build.VERSION.SDK_INT
        }

        /**
         * 获取手机型号
         */

        @JvmStatic
        fun getModel(): String {
            return android.os.Build.MODEL
        }

        /**
         * 获取手机系统版本
         */

        @JvmStatic
        fun getRelease(): String {
            return android.os.Build.VERSION.RELEASE
        }

        /**
         * 获取可用内存
         */

        @JvmStatic
        fun getAvailMemory(context: Context): String {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // availMem is in bytes; formatFileSize turns it into a readable size string for the
            // context's locale.
            return Formatter.formatFileSize(context, mi.availMem)
        }

        /**
         * 获取总内存
         */

        @JvmStatic
        fun getTotalMemory(context: Context): String {
            val memInfoPath = "/proc/meminfo"
            val memTotalLine: String
            val memTotalFields: List<String>
            var totalMemory: Long = 0
            val fileReader = FileReader(memInfoPath)
            val bufferedReader = BufferedReader(fileReader, 8192)
            // Only the first line is read, because /proc/meminfo lists MemTotal first.
            memTotalLine = bufferedReader.readLine() //Total
            //MemTotal:         513000 kB
            memTotalFields = memTotalLine.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
            // Worked example: 513000 kB times 1024 gives 525312000 bytes, which formatFileSize
            // then renders.
            totalMemory = memTotalFields[1].toInt().toLong() * 1024 //获得系统总内存，单位是KB，乘以1024转换为Byte
            bufferedReader.close()
            return Formatter.formatFileSize(context, totalMemory) // Byte转换为KB或者MB，内存大小规格化
        }

        /**
         * 获取内部总空间
         */

        @JvmStatic
        fun getTotalInternalSize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            // The result is in bytes: 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000.
            return blockSize * totalBlocks
        }

        /**
         * 获取内部可用空间
         */

        @JvmStatic
        fun getAvailableInternalSize(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            // Counts only the blocks available to the app, so the result can be lower than total
            // minus used.
            return blockSize * availableBlocks
        }

        /**
         * 检查存储设备是否存在
         */

        fun isSDCardEnable(): Boolean {
            return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        }

        /**
         * 获取sd卡总空间
         */

        @JvmStatic
        fun getTotalSDSize(): Long {
            if (isSDCardEnable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                return blockSize * totalBlocks
            }
            // Returns 0 when external storage is not mounted, so callers cannot tell "no card"
            // apart from "full card".
            return 0
        }

        /**
         * 获取sd可用空间
         */

        @JvmStatic
        fun getAvailableSDSize(): Long {
            if (isSDCardEnable()) {
                val sdcard = Environment.getExternalStorageState()
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                if (sdcard.equals("mounted")) { //已装载
                    val blockSize = stat.blockSizeLong
                    val availableBlocks = stat.availableBlocksLong
                    // Unlike getTotalSDSize, this result is in decimal megabytes: 4096 × 2,000,000
                    // = 8,192,000,000 bytes, divided by 1000 twice gives 8192.
                    return blockSize * availableBlocks / 1000 / 1000
                }
                // The storage state is read again here, and anything other than "mounted" returns
                // 0.
                return 0
            } else {
                return 0
            }
        }

        /**
         * 验证邮箱
         * 可以 前边有空格、后边有空格，中间数个数字加 @ 加字母加 . 加字母
         * 不可以 没有@、有多个 @
         */

        @JvmStatic
        fun isEmail(email: String): Boolean {
            if (email.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "isEmail str is null")
                return false
            }
            val str =
                "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*\$"
            val p = Pattern.compile(str)// 确定模式
            val m = p.matcher(email)// 确定字符串
            // matches() must consume the whole string, so the ^ and $ anchors only repeat that
            // rule.
            return m.matches()
        }

        /**
         * 验证手机号码
         * 可以 以1开头的11个数字
         * 不可以 有字母、有空格、数字超过或不足11位
         */

        fun isMobilePhone(str: String): Boolean {
            if (str.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "isMobilePhone str is null")
                return false
            }
            // matches() makes this exactly a 1 followed by ten digits: "13800000000" passes, while
            // "+8613800000000" and "1380000000" fail.
            val strPattern = "1[0-9]{10}"
            val p: Pattern = Pattern.compile(strPattern)
            val m: Matcher = p.matcher(str)
            return m.matches()
        }

        /**
         * 验证身份证号码
         * 可以 15位数字, 或17位数字加一位数字或X
         * 不可以 有其他字符、位数不对
         */
        @JvmStatic
        fun isIdentityId(str: String): Boolean {
            if (str.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "isIdentityId str is null")
                return false
            }
            // With matches(), either alternative must cover the whole input: 15 digits, or 17
            // digits followed by a digit, X or x.
            val strPattern = "[0-9]{15}|[0-9]{17}[0-9Xx]"
            val p: Pattern = Pattern.compile(strPattern)
            val m: Matcher = p.matcher(str)
            return m.matches()
        }

        /**
         * 复制文本
         */

        fun copyText(context: Context, str: String) {
            if (str.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "copyText str is null")
                return
            }
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is null; only the text is placed on the primary clip.
            val mClipData = ClipData.newPlainText(null, str)
            cm.setPrimaryClip(mClipData)
        }

        /**
         * 获取剪切板内容
         */

        fun pasteText(context: Context): String {
            var str: String = ""
            val myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = myClipboard.primaryClip
            if (myClip != null && myClip.itemCount > 0) {
                // Only the first clip item is read. Items whose text is null, such as URI-only
                // items, give "".
                str = myClip.getItemAt(0).text?.toString() ?: ""
            }
            return str
        }

        /**
         * 永久储存键值对
         */

        @JvmStatic
        fun permanentSave(context: Context, key: String, value: String) {
            if (key.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "permanentSave key is null")
                return
            }
            // permanentLoad must open the same preferences name "file" to read back values written
            // here.
            val permanentSet = context.getSharedPreferences("file", Context.MODE_PRIVATE)
            val edit: SharedPreferences.Editor = permanentSet.edit()
            edit.putString(key, value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following permanentLoad already sees the value.
            edit.apply()
        }

        /**
         * 永久取出键值对
         */

        @JvmStatic
        fun permanentLoad(context: Context, key: String): String {
            if (key.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "permanentLoad key is null")
                return ""
            }
            val permanentSet = context.getSharedPreferences("file", Context.MODE_PRIVATE)
            // A key that was never saved returns the "" default.
            return permanentSet.getString(key, "").toString()
        }

        /**
         * 根据id获取对应字符串
         */

        @JvmStatic
        fun getValueFromXML(context: Context, index: Int): String {
            // index is a string resource id such as R.string.longaccount; an unknown id makes
            // Resources throw.
            return context.resources.getString(index)
        }

        /**
         * 验证账号是否合格
         */

        @JvmStatic
        fun verificatAccount(context: Context, account: String): Boolean {
            if (account.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "verificatAccount account is null")
                return false
            }
            // The checks do not stop at the first failure, so one input can raise several toasts:
            // "abc" shows both the short-account and must-be-email messages and returns false.
            var check = true
            // Accepted accounts are 6 to 30 characters long and must also pass isEmail.
            if (account.length > 30) {
                check = false
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.longaccount))
            }
            if (account.length < 6) {
                check = false
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.shortaccount))
            }
            if (!isEmail(account)) {
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.mustemail))
                check = false
            }
            return check
        }

        /**
         * 验证密码是否合格
         */

        @JvmStatic
        fun verificatPassword(context: Context, password: String): Boolean {
            if (password.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "verificatPassword password is null")
                return false
            }
            var check = true
            // Accepted passwords are 6 to 20 characters long; their content is not checked.
            if (password.length > 20) {
                check = false
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.longpassword))
            }
            if (password.length < 6) {
                check = false
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.shortpassword))
            }
            return check
        }

        /**
         * 验证验证码是否合格
         */

        @JvmStatic
        fun verificatCode(context: Context, code: String): Boolean {
            if (code.isNullOrEmpty()) {
                oneSDKLogUtils.e(TAG, "verificatCode code is null")
                return false
            }
            var check = true
            // The pattern allows any number of digits, but empty input already returned false
            // above, so at least one digit is needed. There is no length limit; "12a" fails and
            // shows the nonumcode toast.
            val p: Pattern = Pattern.compile("[0-9]*")
            val m: Matcher = p.matcher(code)
            if (!m.matches()) {
                oneSDKToastUtils.show(context, getValueFromXML(context, R.string.nonumcode))
                check = false
            }
            return check
        }

        /**
         * 将json按key排序并拼接成key=value字符串
         */

        @JvmStatic
        fun getJsonSort(json: JSONObject): String {
            val jsonlist = json.keys()
            // TreeMap orders keys by natural String order, so {"b":"2","a":"1"} is collected as a,
            // then b.
            val map: MutableMap<String, String> = TreeMap()
            while (jsonlist.hasNext()) {
                val key = jsonlist.next().toString()
                // optString stores non-string values, such as numbers or nested objects, as their
                // string or JSON text form.
                val value = json.optString(key)
                map[key] = value
            }

            val sbStringBuilder = StringBuilder()
            // The output order comes from iterating resultMap, which is built from the sorted map.
            val resultMap = JSONObject(map)
            val iterator: Iterator<String> = resultMap.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                sbStringBuilder.append("&$key")
                sbStringBuilder.append("=" + resultMap.getString(key))
            }
            var string = sbStringBuilder.toString()
            // Drops the leading "&", turning "&a=1&b=2" into "a=1&b=2". An empty object leaves an
            // empty builder, so callers must pass at least one key, as sortAndSHA256 checks.
            string = string.substring(1)
            return string
        }

        /**
         * 先将Json字符串排序再加密
         */

        fun sortAndSHA256(json: JSONObject): String {
            if (json.length() == 0) {
                oneSDKLogUtils.e(TAG, "sortAndSHA256 json is null")
                return ""
            }
            // The signed text is appId, then the sorted query, then appKey: appId "X", query "a=1"
            // and appKey "K" give "Xa=1K", which is then hashed with SHA-256.
            var finalInfo = oneSDKPlayerConfig.getInstance().appId + getJsonSort(json)
            finalInfo += oneSDKPlayerConfig.getInstance().appKey
            return getSHA256(finalInfo)
        }

        /**
         * jsonObject遍历
         */

        fun jsonErgodic(jsonInfo: JSONObject): String {
            val sbStringBuilder = StringBuilder()
            // Unlike getJsonSort, the keys come out in the JSONObject's own iteration order, not
            // sorted.
            val iterator: Iterator<String> = jsonInfo.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                sbStringBuilder.append("&$key")
                sbStringBuilder.append("=" + jsonInfo.getString(key))
            }
            var string = sbStringBuilder.toString()
            // As in getJsonSort, this removes the leading "&" and needs a non-empty object.
            string = string.substring(1)
            return string
        }

        /**
         * 横竖屏
         */

        @JvmStatic
        fun isHorizontal(context: Context): Boolean {
            val mConfiguration: Configuration = context.getResources().getConfiguration() //获取设置的配置信息
            val ori = mConfiguration.orientation //获取屏幕方向
            // Only landscape returns true; portrait and an undefined orientation both return
            // false.
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                return true
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                return false
            } else {
                return false
            }
        }
    }
}
