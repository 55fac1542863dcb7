/*
 * Sends blocking HTTP GET and POST requests over HttpURLConnection and returns the response body
 * as a String. get reads the body as text line by line. post sends a JSON object's text as the
 * body and reads the raw bytes through dealResponseResult, but only on status 200. Both log the
 * URL first and, on I/O failure, return text starting with "get err: " or "post err: " instead of
 * throwing, so callers must check the returned text to tell errors from bodies.
 */
package com.taldador.onesdk.http

import com.taldador.onesdk.utils.oneSDKLogUtils
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class oneSDKHttpManager {
    companion object {

        /**
         * Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes at
         * once with the default charset, so a multi-byte character split across chunks stays
         * intact.
         */
        private fun dealResponseResult(inputStream: InputStream): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val bytes = ByteArray(1024)
            var len = 0
            try {
                while ((inputStream.read(bytes).also { len = it }) != -1
                ) {
                    byteArrayOutputStream.write(bytes, 0, len)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
            val resultData = byteArrayOutputStream.toByteArray()
            return String(resultData)
        }

        @JvmStatic
        fun get(urlPath: String): String {
            oneSDKLogUtils.d("get","url is $urlPath")
            var resultData: String? = null
            var readLine: String? = ""
            try {
                val urlConnection = URL(urlPath).openConnection() as HttpURLConnection
                urlConnection.setConnectTimeout(5000)
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // For error statuses such as 404, getInputStream throws IOException, which the
                // catch below turns into a "get err: " string.
                val inputStreamReader = InputStreamReader(urlConnection.getInputStream())
                val bufferedReader = BufferedReader(inputStreamReader)
                resultData = ""
                try {
                    while (bufferedReader.readLine().also { readLine = it } != null) {
                        // Each line gets "\n" appended, so a body "a" returns "a\n" and an empty
                        // body returns "".
                        resultData += readLine!! + "\n"
                    }
                } finally {
                    // Runs whether or not reading fails, so the connection is released before an
                    // IOException reaches the catch.
                    inputStreamReader.close()
                    urlConnection.disconnect()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return "get err: "+e.message
            } catch (e: IOException) {
                e.printStackTrace()
                return "get err: "+e.message
            }

            return resultData
        }

        @JvmStatic
        fun post(urlPath: String, param: JSONObject): String {
            oneSDKLogUtils.d("post"," url is $urlPath param is $param")
            try {
                // 1.建立连接并设置相关连接请求头属性
                val urlConnection = URL(urlPath).openConnection() as HttpURLConnection
                urlConnection.setConnectTimeout(5 * 1000)
                urlConnection.setDoInput(true)
                urlConnection.setDoOutput(true)
                urlConnection.setRequestMethod("POST") // 设置请求方式
                urlConnection.setUseCaches(false)
                urlConnection.setRequestProperty("accept", "**") // 设置接收数据格式
                urlConnection.setRequestProperty("connection", "Keep-Alive") // 设置Connection的方式
                urlConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)")
                val outputStreamWriter = PrintWriter(urlConnection.getOutputStream())
                outputStreamWriter.print(param.toString())
                outputStreamWriter.flush()
                // The writer is closed before getResponseCode is called, so the whole body has
                // been written by then.
                outputStreamWriter.close()
                // Any status other than 200, including 201 or 204, skips reading the body and
                // returns "".
                if (urlConnection.getResponseCode() == 200) {
                    // 3.获取服务字节输入流后,将字节输入流转化为字符
                    val inputStream = urlConnection.getInputStream()
                    // use closes the stream even when dealResponseResult throws.
                    return inputStream.use { dealResponseResult(it) }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return "post err: " + e.message
            }
            return ""
        }
    }
}
