package com.lanvotec.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: its URL, method (0 GET, 1 POST), parameters and files (files are sent as
 * multipart form data), how its body is parsed, and who hears of its outcome.
 */
public class KTNetRequest
{
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private String url;
    private int httpMethod = METHOD_GET;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private KTNetJSONParser mimeDataParser;
    private KTNetModelParser modelParser;
    private final List<KTNetRequestListener> listeners = new ArrayList<KTNetRequestListener>();
    private Class<?> successClass;
    private Object successObject;

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * A null value leaves the parameter out.
     */
    public void addParameter(String name, String value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    public void addParameter(String name, int value) {
        parameters.put(name, String.valueOf(value));
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Null data leaves the file out.
     */
    public void addFile(String name, byte[] data) {
        if (data != null) {
            files.put(name, data);
        }
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public KTNetJSONParser getMIMEDataParser() {
        return mimeDataParser;
    }

    public void setMIMEDataParser(KTNetJSONParser mimeDataParser) {
        this.mimeDataParser = mimeDataParser;
    }

    public KTNetModelParser getModelParser() {
        return modelParser;
    }

    public void setModelParser(KTNetModelParser modelParser) {
        this.modelParser = modelParser;
    }

    public void addListener(KTNetRequestListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public List<KTNetRequestListener> getListeners() {
        return listeners;
    }

    public Class<?> getSuccessClass() {
        return successClass;
    }

    public void setSuccessClass(Class<?> successClass) {
        this.successClass = successClass;
    }

    public Object getSuccessObject() {
        return successObject;
    }

    public void setSuccessObject(Object successObject) {
        this.successObject = successObject;
    }
}
