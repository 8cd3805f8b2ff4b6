/*
 * Builds a signed request URI by adding a fixed set of `__sk*` query parameters to the material's
 * original URI and then a signature parameter computed over a canonical string. `getRequestUri`
 * drives the flow: it appends the parameters and then calls `getParametersSignature`. That method
 * collects the query pairs (plus the form body when it is URL-encoded), percent-encodes them,
 * sorts them and joins them. It prefixes the HTTP method and `baseString`, appends the raw body
 * for non-form content, and hands the bytes to `CandyJni`. All steps read the same
 * `candyOriginalMaterial` and `version`, which the constructor copies from the material.
 */
package com.meituan.android.common.candy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.impl.client.RequestWrapper;

public class CandyPreprocessor {
    private static final String TAG = "CandyPreprocessor ";

    CandyOriginalMaterial candyOriginalMaterial;

    RequestWrapper requestWrapper;

    /**
     * Overwritten by the constructor with the material's version, so this default only matters
     * before construction finishes; `Ver1_0` changes both the base string and the extra `__sksc`
     * entry.
     */
    CandyVersion version = CandyVersion.Ver1_0;

    /**
     * Within this class only the entries for `!`, `'`, `(`, `)` and `*` are read, by
     * `specialPercentEncode`; the rest are kept in the table but not consulted here.
     */
    public final static Map<String,String> percentEncodingMap = new HashMap<String,String>();
    static
    {

        percentEncodingMap.put("!","%21");
        percentEncodingMap.put("#","%23");
        percentEncodingMap.put("$","%24");
        percentEncodingMap.put("&","%26");
        percentEncodingMap.put("'","%27");
        percentEncodingMap.put("(","%28");
        percentEncodingMap.put(")","%29");
        percentEncodingMap.put("*","%2A");
        percentEncodingMap.put("+","%2B");
        percentEncodingMap.put(",","%2C");

        percentEncodingMap.put("/","%2F");
        percentEncodingMap.put(":","%3A");
        percentEncodingMap.put(";","%3B");
        percentEncodingMap.put("=","%3D");
        percentEncodingMap.put("?","%3F");
        percentEncodingMap.put("@","%40");
        percentEncodingMap.put("[","%5B");
        percentEncodingMap.put("]","%5D");
        percentEncodingMap.put("\n","%0A");
        percentEncodingMap.put("\r","%0D");
        percentEncodingMap.put("\r\n","%0D%0A");
        percentEncodingMap.put(" ","%20");
        percentEncodingMap.put("\"","%22");
        percentEncodingMap.put("%","%25");
        percentEncodingMap.put("-","%2D");
        percentEncodingMap.put(".","%2E");
        percentEncodingMap.put("<","%3C");
        percentEncodingMap.put(">","%3E");
        percentEncodingMap.put("\\","%5C");
        percentEncodingMap.put("^","%5E");
        percentEncodingMap.put("_","%5F");
        percentEncodingMap.put("`","%60");
        percentEncodingMap.put("{","%7B");
        percentEncodingMap.put("|","%7C");
        percentEncodingMap.put("}","%7D");
        percentEncodingMap.put("~","%7E");
    }


    public CandyPreprocessor(CandyOriginalMaterial candyOriginalMaterial) {
        this.candyOriginalMaterial = candyOriginalMaterial;
        this.version = candyOriginalMaterial.getVersion();
    }

    /**
     * Returns null whenever `requestWrapper` has not been set, so callers must handle a null
     * array.
     */
    public org.apache.http.Header[] getHeaders() {
        if (requestWrapper == null) {
            return null;
        }
        return requestWrapper.getAllHeaders();
    }

    /**
     * Each check throws a plain `Exception` before any URI work, so a missing context, material,
     * signature key or original URI aborts the whole signing instead of producing an unsigned URI.
     */
    public URI getRequestUri(Context context) throws Exception {
        if (context == null) {
            throw new Exception("CandyPreprocessor context is null");
        }
        if (candyOriginalMaterial == null) {
            throw new Exception("CandyPreprocessor CandyOriginalMaterial is null");
        }

        if (TextUtils.isEmpty(candyOriginalMaterial.getSignatureKey())) {
            throw new Exception("CandyPreprocessor Key is null");
        }
        if (candyOriginalMaterial.getOriginalUri() == null) {
            throw new Exception("CandyPreprocessor finalURI is null");
        }

        Uri.Builder builder = Uri.parse(candyOriginalMaterial.getOriginalUri().toASCIIString()).buildUpon();
        // The timestamp and the random UUID in `__skno` make every call produce a different query
        // and therefore a different signature, even for identical input.
        builder.appendQueryParameter("__skck",candyOriginalMaterial.getSignatureKey());
        builder.appendQueryParameter("__skts",System.currentTimeMillis()+"");
        if (candyOriginalMaterial.getUserAgent() != null) {
            // A missing user agent still yields a `__skua` value, the MD5 of the empty string, so
            // the parameter set is the same shape in both cases.
            builder.appendQueryParameter("__skua",md5(candyOriginalMaterial.getUserAgent()));
        }
        else {
            builder.appendQueryParameter("__skua",md5(""));
        }
        builder.appendQueryParameter("__skno", UUID.randomUUID().toString());
        if (version != CandyVersion.Ver1_0) {
            builder.appendQueryParameter("__skvs", version.toString());
        }

        // The signature must be computed after all other `__sk*` parameters are appended, because
        // `getParametersSignature` reads the builder's current query; `__skcy` itself is added
        // afterwards and so is never part of the signed data.
        String parametersSignature = getParametersSignature(builder, context);
        // An empty or null signature from the native call leaves `__skcy` out entirely rather than
        // sending an empty value.
        if (!TextUtils.isEmpty(parametersSignature)) {
            builder.appendQueryParameter("__skcy", parametersSignature);
        }

        return URI.create( builder.toString());
    }


    String getParametersSignature(Uri.Builder builder, Context context) throws Exception {
        if (builder == null) {
            throw new Exception("CandyPreprocessor getParametersSignature builder is null");
        }

        String nURI = baseString();
        if (TextUtils.isEmpty(nURI)) {
            throw new Exception("CandyPreprocessor getParametersSignature normalizedURI is null");
        }

        List<Map.Entry<String,String>> entryList = new ArrayList<Map.Entry<String,String>>();
        // Query pairs from the builder are decoded with `Uri.decode`, so the signed values are the
        // raw texts that the later percent-encoding step re-encodes in one consistent way.
        appendList(entryList,builder,false);
        if (version == CandyVersion.Ver1_0) {
            entryList.add(new MyEntry("__sksc",candyOriginalMaterial.getScheme()));
        }

        // A form body is parsed by prefixing it with "/?" so `Uri` treats it as a query string;
        // its pairs are decoded with `URLDecoder`, which also turns '+' into a space, and are
        // merged with the URI parameters before sorting.
        if (formURLEncoded()) {
            appendList(entryList, Uri.parse("/?"+new String(candyOriginalMaterial.getPostContent())).buildUpon(),true);
        }

        List<Map.Entry<String,String>> percentList = getPercentList(entryList);
        dictionarySort(percentList);
        String normalizedParameters = getNormalizedParameters(percentList);
        String resultString = candyOriginalMaterial.getHttpMethod()+" "+nURI+" "+normalizedParameters;
        byte[] resultBytes = null;
        // Form bodies are already represented as sorted pairs, so only non-form bodies are
        // appended as raw bytes after the canonical string.
        if (formURLEncoded() == true) {
            resultBytes = resultString.getBytes();
        }
        else {
            if (candyOriginalMaterial.getPostContent() == null) {
                resultBytes = resultString.getBytes();
            }
            else {

                byte[] tmpResultBytes = resultString.getBytes();
                resultBytes = new byte[tmpResultBytes.length+candyOriginalMaterial.getPostContent().length];
                System.arraycopy(tmpResultBytes,0,resultBytes,0,tmpResultBytes.length);
                System.arraycopy(candyOriginalMaterial.getPostContent(),0,resultBytes,tmpResultBytes.length,candyOriginalMaterial.getPostContent().length);
            }
        }
        return CandyJni.getCandyDataWithKeyForJava(context,resultBytes,"candyKey");
    }



    String baseString() throws Exception {

        if (candyOriginalMaterial == null) {
            throw new Exception("CandyPreprocessor baseString candyOriginalMaterial is null");
        }
        String normlizeURI = "";
        if (version == CandyVersion.Ver1_0) {
            if (TextUtils.isEmpty(candyOriginalMaterial.getScheme())) {
                throw new Exception("CandyPreprocessor baseString Scheme is null");
            }

            String pre = "";
            if (TextUtils.isEmpty(candyOriginalMaterial.getUser())) {
                pre = candyOriginalMaterial.getScheme() + "://";
            } else {
                pre = candyOriginalMaterial.getScheme() + "://" + candyOriginalMaterial.getUser() + ":" + candyOriginalMaterial.getPass() + "@";
            }

            if (candyOriginalMaterial.getPort() == -1 || candyOriginalMaterial.getPort() == 80) {
                normlizeURI = pre + candyOriginalMaterial.getHost();
            } else {
                normlizeURI = pre + candyOriginalMaterial.getHost() + ":" + candyOriginalMaterial.getPort();
            }
        }

        if (TextUtils.isEmpty(candyOriginalMaterial.getPath())) {
            normlizeURI += "/";
        }
        else {
            normlizeURI += candyOriginalMaterial.getPath();
        }
        return normlizeURI;
    }


    /**
     * Entries with null or empty keys are dropped, which also discards fragments such as the empty
     * piece between "&&".
     */
    void appendOneEntry(List<Map.Entry<String,String>> list,Map.Entry<String,String> entry) {
        if (TextUtils.isEmpty(entry.getKey())) {
            return;
        }
        list.add(entry);
    }

    void appendList(List<Map.Entry<String,String>> list, Uri.Builder builder,boolean decode) {
        if (list == null) {
            return;
        }

        if (builder == null) {
            return;
        }

        Uri uri = builder.build();
        if (uri == null) {
            return;
        }

        String query = builder.build().getEncodedQuery();
        List<Map.Entry<String,String>> tmpList = new ArrayList<Map.Entry<String, String>>();
        appendList(tmpList,query);
        for (Map.Entry<String,String> entry : tmpList) {
            String key = entry.getKey();
            String value = entry.getValue();
            String k = "";
            String v = "";
            // With `decode` true, an `UnsupportedEncodingException` stops processing and leaves
            // only the entries added so far.
            if (decode) {
                try {
                    //只处理post的body，且是形如a=b&c=d&e=f的情况
                    k = URLDecoder.decode(key, "utf-8");
                    v = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
            }
            else {
                k = Uri.decode(key);
                v = Uri.decode(value);
            }
            appendOneEntry(list, new MyEntry<String,String>(k,v));
        }
    }

    /**
     * Each piece is split at the first '=' only, so "a=b=c" becomes key "a" with value "b=c", and
     * a piece without '=' such as "flag" becomes key "flag" with an empty value.
     */
    void appendList(List<Map.Entry<String,String>> list,String query) {
        if (list == null) {
            return;
        }

        if (TextUtils.isEmpty(query)) {
            return;
        }

        String[] components = query.split("&");
        for (String it : components) {
            String[] kv = it.split("=",2);
            if (kv == null) {
                continue;
            }
            if (kv.length >= 1) {
                if (kv.length == 1) {
                    appendOneEntry(list,new MyEntry<String,String>(kv[0],""));
                }
                else {
                    appendOneEntry(list, new MyEntry<String,String>(kv[0],kv[1]));
                }
            }
        }
    }


    /**
     * Lists the characters that have a special meaning in a regular expression, because
     * `specialPercentEncode` feeds each key to `String.replaceAll` as a pattern.
     */
    boolean isRegularKey(String key) {
        return (key.contentEquals("^") ||
                key.contentEquals("$") ||
                key.contentEquals("(") ||
                key.contentEquals(")") ||
                key.contentEquals("[") ||
                key.contentEquals("]") ||
                key.contentEquals("{") ||
                key.contentEquals("}") ||
                key.contentEquals(".") ||
                key.contentEquals("?") ||
                key.contentEquals("+") ||
                key.contentEquals("|") ||
                key.contentEquals("*") ||
                key.contentEquals("\\"));
    }

    /**
     * Letters, digits and "-._~" stay literal and everything else is percent-encoded; example: "a
     * b(c)" becomes "a%20b(c)" after `Uri.encode` and "a%20b%28c%29" after the special pass.
     */
    String doPercentEncode(String str)
    {
        str = Uri.encode(str,"-._~");
        str = specialPercentEncode(str);
        return str;
    }

    String specialPercentEncode(String oriData) {
        //Uri.encode不编码 ! ' ( ) * 这几个字符，在此按表编码
        String encodedData = oriData;
        for (Map.Entry<String,String> entry : percentEncodingMap.entrySet()) {
            // Skips every table entry except the five characters that `Uri.encode` leaves as they
            // are.
            if (!entry.getKey().contentEquals("!")
                    && !entry.getKey().contentEquals("\'")
                    && !entry.getKey().contentEquals("(")
                    && !entry.getKey().contentEquals(")")
                    && !entry.getKey().contentEquals("*")) {
                continue;
            }

            String key = entry.getKey();
            if (isRegularKey(key)) {
                // Escaping is required because, for example, "(" or "*" alone is not a valid
                // pattern and would make `replaceAll` throw.
                key = "\\"+entry.getKey();
            }
            encodedData = encodedData.replaceAll(key,entry.getValue());
        }
        return encodedData;
    }


    /**
     * Builds a new list rather than modifying the input, encoding keys and values with the same
     * rules.
     */
    List<Map.Entry<String,String>> getPercentList(List<Map.Entry<String,String>> list) {
        List<Map.Entry<String,String>> tmpList = new ArrayList<Map.Entry<String,String>>();
        for (Map.Entry<String,String> entry : list) {
            tmpList.add(new MyEntry(doPercentEncode(entry.getKey()),doPercentEncode(entry.getValue())));
        }
        return tmpList;
    }

    /**
     * Joins the pairs as key=value separated by '&' and drops the trailing '&'; example: pairs
     * (a,1) and (b,"") give "a=1&b=", and an empty list gives "".
     */
    String getNormalizedParameters(List<Map.Entry<String,String>> list) {
        String parameters = "";
        for (Map.Entry kvPair : list) {
            parameters = parameters + kvPair.getKey() + "=" + kvPair.getValue() + "&";
        }
        if (parameters.endsWith("&")) {
            return parameters.subSequence(0,parameters.length()-1).toString();
        }
        return parameters;
    }

    private boolean isGzipContentEncoding() {
        Map<String,String> hds = candyOriginalMaterial.getOriginalHeaders();
        if (hds == null) {
            return false;
        }

        // Header names are matched case-insensitively and values by substring, so
        // "Content-Encoding: x, GZIP" also counts.
        for (Map.Entry<String,String> entry : hds.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("content-encoding")
                && entry.getValue().toLowerCase().contains("gzip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Content-Type: application/x-www-form-urlencoded
     * 时
     */
    boolean formURLEncoded() {
        // A gzip-encoded body is treated as opaque bytes even when its content type says
        // form-urlencoded, so it is signed raw rather than parsed into pairs.
        if (isGzipContentEncoding()) {
            return false;
        }

        final String contentType = candyOriginalMaterial.getContentType();
        if (contentType == null || !contentType.contains("application/x-www-form-urlencoded")) {
            return false;
        }
        return true;
    }

    /**
     * `Collections.sort` is stable, so sorting by value first and then by key leaves the list
     * ordered by key with ties broken by value; example: (b,2), (a,9), (b,1) becomes (a,9), (b,1),
     * (b,2).
     */
    void dictionarySort(List list) {

        Collections.sort(list,new Comparator<Map.Entry<String,String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                    return lhs.getValue().compareTo(rhs.getValue());
            }
        });

        Collections.sort(list,new Comparator<Map.Entry<String,String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
    }

    /**
     * Minimal mutable pair used for all parameter lists; the key is fixed once created.
     */
    class MyEntry<K,V> implements Map.Entry<K,V> {
        private final K key;
        private V value;

        public MyEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V object) {
            V oldValue = value;
            value = object;
            return oldValue;
        }
    }

    /**
     * Returns null for null input and "" if hashing fails; `BigInteger.toString(16)` drops leading
     * zero digits, so the loop left-pads to 32 hex characters, for example a digest whose first
     * byte is 0x0f yields 31 digits before padding.
     */
    String md5(String string) {
        String hash = null;

        if (string != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(string.getBytes());
                byte[] data = digest.digest();
                hash = new BigInteger(1, data).toString(16);
                while (hash.length() < 32) {
                    hash = "0" + hash;
                }
            } catch (Exception e) {
                hash = "";
            }
        }
        return hash;
    }
}
