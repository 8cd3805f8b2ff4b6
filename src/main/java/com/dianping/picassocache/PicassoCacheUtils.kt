/*
 * Stores Picasso JS scripts and group-to-script-name lists in DPCache as DPObject records, scripts
 * under the "picasso" namespace and name lists under "picasso_group_new", both keyed by name. Each
 * script name maps to a JSFileGroup of versions identified by hashcode; each add drops a same-hash
 * entry and, when the list already holds MAX_FILE_NUM entries, the oldest. Before reading, a
 * preference check may first copy built-in data from the hashtojs.txt and groupindex.txt JSON
 * assets into the cache. Script text is stored whole or as pieces, and stringFor64 rejoins it.
 * PicassoCache.context must be set before any read path runs.
 */
package com.dianping.picassocache

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import com.dianping.archive.DPObject
import com.dianping.cache.DPCache
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

object PicassoCacheUtils {
    /**
     * Number of versions kept per script name; addJSFile removes the oldest entry when the list
     * already has this many.
     */
    private const val MAX_FILE_NUM = 3
    private const val GROUP_INDEX = "groupindex.txt"
    private const val HASH_TO_JS_FILE = "hashtojs.txt"
    /**
     * One cached script version: the text is in content or split across contentList, and hashcode
     * identifies the version for lookups and deduplication.
     */
    class JSFileBean{
        var name: String = ""
        var time: Long = 0
        var content: String? = null
        var contentList: Array<String>? = null
        var hashcode: String = ""
        constructor(name: String,hashcode:String,time: Long,content: String?, contentList : Array<String>?){
            this.name = name
            this.time = time
            this.content = content
            // content is stored either way; contentList stays null when the given array is null or
            // empty.
            if(contentList?.isEmpty() == false) {
                this.contentList = contentList
            } else {
                this.content = content
            }
            this.hashcode = hashcode
        }

        /**
         * Reads the same keys that toDPObject writes, so the two must change together.
         */
        constructor(dpObject: DPObject) {
            this.name = dpObject.getString("name")
            this.time = dpObject.getLong("time")
            this.content = dpObject.getString("content")
            this.contentList = dpObject.getStringArray("contentList")
            this.hashcode = dpObject.getString("hashcode")
        }
        fun toDPObject(): DPObject{
            val item = DPObject()
                .edit()
                .putString("name", name)
                .putLong("time", time)
                .putString("hashcode",hashcode)
                .putString("content", content)
                .putStringArray("contentList", contentList)
                .generate()
            return item
        }
    }

    /**
     * 保存了一个picassojs group对应的js列表(按照动化默认的日期排序)。
     */
    class JSFileGroup{
        lateinit var name: String
        var jsFiles = ArrayList<JSFileBean>()

        constructor(name:String,jsFiles: ArrayList<JSFileBean>){
            this.name = name
            this.jsFiles = jsFiles
        }

        constructor(dpObject: DPObject){
            this.name = dpObject.getString("name")
            //初始化
            this.jsFiles = ArrayList()
            // A missing or empty "jsFiles" array leaves the group with an empty list.
            val jsFileDPS = dpObject.getArray("jsFiles") ?: return
            if (jsFileDPS.isEmpty()) {
                return
            }
            for (i in jsFileDPS) {
                this.jsFiles.add(JSFileBean(i))
            }
        }

        constructor(n: String){
            name = n
            this.jsFiles = ArrayList()
        }

        /**
         * Example with MAX_FILE_NUM 3: times 1,2,3 plus a new hash at time 4 gives 2,3,4; a bean
         * whose hash matches time 2 gives 1,3,4. The new bean is appended after sorting, so it
         * ends up last.
         */
        fun addJSFile(jsFileBean: JSFileBean) {
            //如果hashcode相同，删除重复的
            var duplicate : JSFileBean? = null
            // If several entries share the hash, only the last match is removed.
            for(i in jsFiles){
                if(jsFileBean.hashcode == i.hashcode){
                    duplicate = i
                }
            }
            duplicate?.run {
                jsFiles.remove(this)
            }
            // Sorting by time makes index 0 the oldest entry, which the removal below relies on.
            jsFiles.sortBy { t -> t.time }
            if (jsFiles.size >= PicassoCacheUtils.MAX_FILE_NUM) {
                jsFiles.removeAt(0)
            }
            jsFiles.add(jsFileBean)
        }

        fun toDPObject(): DPObject {
            val jsFileDPs = ArrayList<DPObject>()
            for (i in this.jsFiles) {
                jsFileDPs.add(i.toDPObject())
            }
            val item = DPObject()
                .edit()
                .putString("name", name)
                .putArray("jsFiles", jsFileDPs.toTypedArray())
                .generate()
            return item
        }
    }

    /**
     * 保存了一个picassojs group的列表
     */
    class JSGroupNames {
        var names : Array<String>? = null
        constructor(names: Array<String>){
            this.names = names
        }
        constructor(dpObject: DPObject) {
            // Key "groupName" must match the one written in toDPObject.
            this.names = dpObject.getStringArray("groupName")
        }
        fun toDPObject(): DPObject {
            val item = DPObject()
                .edit()
                .putStringArray("groupName", this.names)
                .generate()
            return item
        }
    }

    /**
     * 获取group对应的js列表
     */
    fun getJSListByGroup(groupName: String): Array<String>?{
        val context = PicassoCache.context
        // The copied version is recorded before the asset sync runs, then the list is read from
        // the cache.
        if (PicassoCachePreference.shouldCopyGroup(context)) {
            PicassoCachePreference.updateLastCopiedGroupVersion(context)
            syncGroupFileMap()
        }
        // Returns null when nothing is cached for this group name.
        val obj = DPCache.getInstance().getParcelable(
            groupName,
            "picasso_group_new",
            31539600000L,
            DPObject.CREATOR
        )
        if (obj != null) {
            val jsGroupNames = JSGroupNames(obj)
            return jsGroupNames.names
        } else {
            return null
        }
    }

    /**
     * 缓存 group对应的js列表
     */
    fun putJSListByGroup(groupName: String, file: JSGroupNames){
        // Replaces any list already cached for this group name.
        DPCache.getInstance().put(groupName,"picasso_group_new",file.toDPObject() as Parcelable, 31539600000L)
    }

    //获取js文件列表
    fun getJSList(name: String) : List<JSFileBean> {
        // Returns a new list, which is empty when no group is cached under the name.
        val jsList : ArrayList<JSFileBean> = ArrayList<JSFileBean>()
        val jsFile = getFromCache(name)

        if (jsFile != null) {
            jsList.addAll(jsFile.jsFiles)
        }

        return jsList
    }

    fun putSingleJS(name: String, file: JSFileBean) {
        // Read-modify-write: loads the group or starts an empty one, adds the version, then writes
        // the whole group back.
        var group = getFromCache(name)
        if (group == null) {
            group = JSFileGroup(name)
        }
        group.addJSFile(file)
        putToCache(name, group)
    }

    //hashcode用于匹配，为空时只有force为true才返回最后一个
    fun getSingleJS(name: String?, hashcode: String?, force: Boolean) : String? {
        // Example: hashcode null with force false returns null; with force true it returns the
        // newest entry's text.
        if (TextUtils.isEmpty(name) || (!force && TextUtils.isEmpty(hashcode))) {
            return null
        }
        var result: String? = null
        val jsGroup = getFromCache(name!!)
        if (jsGroup != null) {
            val jsFiles = jsGroup.jsFiles
            for (js in jsFiles) {
                // A matching hash is returned before force is considered.
                if (!TextUtils.isEmpty(hashcode) && hashcode == js.hashcode) {
                    return stringFor64(js.content, js.contentList)
                }
            }
            //如果未找到并且强制获取,返回最后一个
            if (force && jsFiles.size > 0) {
                // After addJSFile the last entry is the one added most recently.
                result = stringFor64(jsFiles[jsFiles.size - 1].content,jsFiles[jsFiles.size - 1].contentList)
            }
        }
        return result
    }

    fun getLastJS(name: String) : JSFileBean? {
        val group = getFromCache(name)
        // Returns null only when no group is cached; a cached group with an empty list makes
        // last() throw NoSuchElementException.
        return group?.jsFiles?.last()
    }

    private fun getFromCache(name: String) : JSFileGroup? {
        val context = PicassoCache.context
        // The version is recorded before syncing because the sync calls putSingleJS, which
        // re-enters this method and checks shouldCopyJS again.
        if (PicassoCachePreference.shouldCopyJS(context)) {
            PicassoCachePreference.updateLastCopiedJSVersion(context)
            syncBuildInJsToCache()
        }
        val obj = DPCache.getInstance().getParcelable(
            name,
            "picasso",
            31539600000L,
            DPObject.CREATOR
        )
        val group: JSFileGroup?
        if (obj != null) {
            group = JSFileGroup(obj)
        } else {
            group = null
        }
        return group
    }

    //将assets中内置的js文件缓存到DPCache中
    private fun syncBuildInJsToCache() {
        // hashtojs.txt is a JSON object mapping each asset file name to its hash; an empty or
        // unreadable file skips the sync.
        val content = getFromAssets(PicassoCache.context!!, HASH_TO_JS_FILE)
        if(TextUtils.isEmpty(content)){//空兼容
            return
        }
        val h5GroupMap = JSONObject(content)
        val iterator = h5GroupMap.keys()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // assets中对应的js内容
            val js = getFromAssets(PicassoCache.context!!, entry)
            val hashcode = h5GroupMap.optString(entry)
            // Each built-in script is stored under its own file name as a new version stamped with
            // the current time.
            val jsFileBean = JSFileBean(entry,hashcode, System.currentTimeMillis(), js,null)
            putSingleJS(entry, jsFileBean)
        }
    }

    /**
     * 保存原生的groupmap json
     */
    private fun syncGroupFileMap(){
        // groupindex.txt maps each group name to a JSON array of script names, and each array is
        // cached as that group's list.
        val content = getFromAssets(PicassoCache.context!!, GROUP_INDEX)
        if(TextUtils.isEmpty(content)){//空兼容
            return
        }
        //构造groupindex json对象
        val index = JSONObject(content)
        val iterator = index.keys()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // 对应entry的js清单
            val arr = index.optJSONArray(entry)
            var jsNames: Array<String> = Array(arr.length(),{i -> arr.optString(i)})
            putJSListByGroup(entry,JSGroupNames(jsNames))
        }
    }

    private fun putToCache(name: String, group: JSFileGroup) {
        DPCache.getInstance().put(name,"picasso",group.toDPObject() as Parcelable, 31539600000L)
    }

    public fun stringFor64(data:String?, dataArray : Array<String>?): String {
        // Example: data "" and ["ab","cd"] returns "abcd"; null data with a null or empty array
        // returns "".
        if(!TextUtils.isEmpty(data)){
            return data as String
        }
        if(dataArray == null || dataArray.size == 0){
            return ""
        }
        var sb = StringBuilder();
        for (i in dataArray.indices) {
            sb.append(dataArray[i])
        }
        return sb.toString()
    }

    /**
     * json文件从assets读取方法
     */
    fun getFromAssets(context: Context, fileName: String): String {
        var inputStream: InputStream? = null
        try {
            // A failed open or read is printed and not rethrown, so callers get "" just as they
            // would for an empty asset.
            inputStream = context.getResources().getAssets().open(fileName)
            // One read may return less than the whole asset, so all of it is read to the end.
            val buffer = inputStream!!.readBytes()
            // Bytes are decoded as UTF-8.
            return String(buffer, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The stream is closed in finally so it is released whether reading succeeded or
            // failed.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return ""
    }
}
