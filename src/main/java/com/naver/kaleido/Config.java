/*
 * Holds SDK-wide settings as static fields of Config and its nested Kaleido class, and moves them
 * to and from JSON by reflection. load reads a URL or resource into a JsonObject; setClass then
 * walks superclasses and nested classes, matching nested class simple names and field names to
 * JSON keys, and setField converts each value by field type. dump writes nested classes back in
 * the same shape through writeClass. Kaleido also builds the request and push URLs from the chosen
 * environment. Everything is static, so a load or setter changes the values for the whole process.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kaleido SDK Configuration.
 *
 */
class Config {

    private static final String Library = "java";
    private static final String SdkVersion = "1.4.8";
    private static final Integer ProtocolVersion = 1;
    private static final Integer FeatureVersion = 1;
    private static final Integer MaxDataKeyLength = 256;
    private static final Integer MaxArraySize = 1024;
    /**
     * Not final, unlike its neighbours; getAllowedEpoch(int) subtracts it from a client number.
     */
    private static Integer AllowedEpoch = 4;
    private static String PlatformId = "kaleido-java";
    public static final String MAX_PULL_SIZE = "MaxPullSize";


	public static class Kaleido {

		/**
		 * Null counts as the dev environment in getEnvironmentInfo.
		 */
		private static String Environment;
        /**
         * Consulted only when Environment is neither dev nor real.
         */
        private static  EnvironmentInformation EnvironmentInfo;
        /**
		 * A minimal count of pull operation.
		 */
		private static final Integer MinPullOperationSize = 5;

		/**
		 * A maximum count of pull operation.
		 */
		private static final Integer MaxPullOperationSize = 10000;

		/**
		 * Timeout milliseconds for a system-wide use.
		 */
		private static Integer Timeout = 10000;

		/**
		 * If true, API application will use in-memory storage.
		 */
		private static Boolean InMemoryStorage = false;

		/**
		 * Local only operation's maximum limit.
		 */
		private static Integer MaxLocalBuffer = 3000;

		/**
		 * Initial Retrial delay in millis.
		 */
		private static Integer InitialRetrialDelay = 3000;

		/**
		 * Maximum Retrial delay in millis.
		 */
		private static Integer MaxRetrialDelay = 60000;

		/**
		 * Api gateway consumer id.
		 */
		private static String ApiGwConsumerId = "kaleido";

		/**
		 * Capacity limit in bytes per data type.
		 * 10 MB = 10 * 1024 *1024
		 */
		private static Integer CapacityLimit = 10 * 1024 * 1024;

		/**
		 * The number of executor of shared thread pool.
		 *
		 * default is the number of processor cores.
		 */
		private static Integer MaxExecutors = Runtime.getRuntime().availableProcessors();

        /**
         * return the String of Environment variable.
         *
         * Kaleido SDK have three types of an environment - DEV, REAL and CUSTOM.
         */
        public static String getEnvironment() {
            return Environment;
        }

        /**
         * real, dev or a custom value.
         */
        public static void setEnvironment(String environment) {
            Environment = environment;
        }

        /**
         * return the EnvironmentInformation
         */
        public static EnvironmentInformation getEnvironmentInfo() {
            // The comparison ignores case, so DEV or Real also match; null picks dev.
            if (Environment == null || Environment.toLowerCase().equals("dev")) {
                // (DEV) Development environment is default.
                return EnvironmentInformation.getDevEnvInfo();

            } else if (Environment.toLowerCase().equals("real")) {
                // (REAL) Real environment to support real-world services
                return EnvironmentInformation.getRealEnvInfo();
            } else {
                // Any other environment value needs EnvironmentInfo set through setEnvironmentInfo
                // or the loaded config, and its fields must pass validateFields.
                if(EnvironmentInfo == null) {
                    throw new IllegalStateException("Build configuration is not properly set. Set 'Environment' field as either 'real' or 'dev'");
                }
                EnvironmentInfo.validateFields();
                return EnvironmentInfo;
            }
        }

        public static void setEnvironmentInfo(EnvironmentInformation environmentInfo) {
            EnvironmentInfo = environmentInfo;
        }

        /**
         * return the REST URL
         *
         * You can get REST URL by getting information from {@link EnvironmentInfo}.
         */
        static String getRequestURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();

            String requestURL = (envInfo.getRequestPort() == 443)
                    ? String.format("https://%s:%d", envInfo.getRequestHost(), envInfo.getRequestPort())
                    : String.format("http://%s:%d", envInfo.getRequestHost(), envInfo.getRequestPort());
            requestURL += envInfo.getRequestAddressFormat();

            return requestURL;
        }

        /**
         * return the Websocket URL
         *
         * You can get Websocket URL by getting information from {@link EnvironmentInfo}.
         */
        static String getPushURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();

            // The same port rule applies to push: 443 gives wss, any other port gives ws.
            String pushURL = (envInfo.getPushPort() == 443)
                    ? String.format("wss://%s:%d", envInfo.getPushHost(), envInfo.getPushPort())
                    : String.format("ws://%s:%d", envInfo.getPushHost(), envInfo.getPushPort());
            pushURL += envInfo.getPushAddressFormat();

            return pushURL;
        }

		public static int getMaxPullOperationSize() {
			return MaxPullOperationSize;
		}

        public static int getMinPullOperationSize() {
            return MinPullOperationSize;
        }

        static Integer getTimeout() {
			return Timeout;
		}

		public static void setTimeout(int timeout) {
			Kaleido.Timeout = timeout;
		}

		static Boolean getInMemoryStorage() {
			return InMemoryStorage;
		}

		public static void setInMemoryStorage(boolean inMemoryStorage) {
			Kaleido.InMemoryStorage = inMemoryStorage;
		}

		static Integer getMaxLocalBuffer() {
			return MaxLocalBuffer;
		}

		public static void setMaxLocalBuffer(int maxLocalBuffer) {
			Kaleido.MaxLocalBuffer = maxLocalBuffer;
		}

		static Integer getInitialRetrialDelay() {
			return InitialRetrialDelay;
		}

		static Integer getMaxRetrialDelay() {
			return MaxRetrialDelay;
		}

		public static String getApiGwConsumerId() {
			return ApiGwConsumerId;
		}

		public static void setApiGwConsumerId(String apiGwConsumerId) {
			Kaleido.ApiGwConsumerId = apiGwConsumerId;
		}

		public static Integer getCapacityLimit() {
			return CapacityLimit;
		}

		public static void setCapacityLimit(int capacityLimit) {
			Kaleido.CapacityLimit = capacityLimit;
		}

		public static Integer getMaxExecutors() {
			return MaxExecutors;
		}

		public static void setMaxExecutors(Integer maxExecutors) {
			Kaleido.MaxExecutors = maxExecutors;
		}
	}



    public static Integer getProtocolVersion() {
        return ProtocolVersion;
    }

    public static String getLibrary() {
        return Library;
    }

    public static String getSdkVersion() {
        return SdkVersion;
    }

    public static Integer getFeatureVersion() {
        return FeatureVersion;
    }

    public static Integer getMaxDataKeyLength() {
        return MaxDataKeyLength;
    }

    public static Integer getMaxArraySize() {
        return MaxArraySize;
    }

    public static Integer getAllowedEpoch() {
        return AllowedEpoch;
    }

    public static Integer getAllowedEpoch(int clientNum) {
        // Returns clientNum - AllowedEpoch + 1; with the default of 4 and clientNum 10 this is 7.
        return clientNum - AllowedEpoch + 1;
    }

    public static String getPlatformId() {
        return PlatformId;
    }

    public static void setPlatformId(String platformId) {
        PlatformId = platformId;
    }

    /**
     * Writes one static field from a JSON value, choosing the conversion by the field's declared
     * type. JSON null or a missing element sets the field to null. Types without a branch fall
     * back to a static method on the class named set plus the field name that takes a JsonElement;
     * if that lookup or call fails, IllegalArgumentException is thrown.
     */
    private static void setField(Class clazz, Field field, JsonElement element) throws IllegalAccessException {
        // Saved so that accessibility can be put back after the write.
        boolean accessible = field.isAccessible();
        field.setAccessible(true);
        Class type = field.getType();
        if(element == null || element.isJsonNull()) {
            // The object argument is ignored for static fields; passing the class here works
            // because every configurable field is static.
            field.set(clazz, null);
        } else {
            if (type.equals(String.class)) {
                field.set(clazz, element.getAsString());
            } else if (type.equals(String[].class)) {
                // Each array element is read with getAsString, so the JSON value must be an array.
                String[] array = new String[element.getAsJsonArray().size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = element.getAsJsonArray().get(i).getAsString();
                }
                field.set(clazz, array);
            } else if (type.equals(Integer.class)) {
                // getAsInt throws for values that are not numeric.
                field.set(clazz, element.getAsInt());
            } else if (type.equals(Boolean.class)) {
                field.set(clazz, element.getAsBoolean());
            } else if (type.equals(JsonObject.class)) {
                field.set(clazz, element.getAsJsonObject());
            } else if (type.equals(EnvironmentInformation.class)) {
                try {
                    Gson gson = new Gson();
                    // Gson maps the JSON object onto EnvironmentInformation; a syntax error
                    // becomes KaleidoRuntimeException.
                    EnvironmentInformation environmentInformation = gson.fromJson(element.getAsJsonObject(), EnvironmentInformation.class);
                    field.set(clazz, environmentInformation);
                } catch (JsonSyntaxException ex) {
                    throw new KaleidoRuntimeException("EnvironmentInfo is malformed. " + ex);
                }
            } else {
                try {
                    Method method = clazz.getDeclaredMethod("set" + field.getName(), JsonElement.class);
                    method.invoke(null, element);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unsupported configurable type: " + clazz.getName() + ", " + field.getName());
                }
            }
        }

        field.setAccessible(accessible);
    }




    /**
     * Applies config to clazz recursively: the superclass first, then each non-enum nested class
     * with the JSON object stored under its simple name, then the fields clazz itself declares,
     * matched by name. With must false, missing keys are skipped; with must true, any missing key
     * throws. For example {"Kaleido":{"Timeout":5000}} applied to Config sets Kaleido.Timeout to
     * 5000 and leaves all other fields unchanged.
     */
    protected static void setClass(Class clazz, JsonObject config, boolean must) throws IllegalAccessException {
        if (clazz != null && config != null) {
            // The recursion ends at Object, whose superclass is null and which has no nested
            // classes or fields.
            setClass(clazz.getSuperclass(), config, must);
            Class[] classes = clazz.getDeclaredClasses();
            for (Class c : classes) {
                if (c.isEnum() == false) {
                    JsonElement e = config.get(c.getSimpleName());
                    if (e == null && must) {
                        throw new IllegalAccessException("Could not found KEY: " + clazz.getSimpleName() + "." + c.getSimpleName());
                    }
                    // A missing key gives null, which makes the recursive call do nothing; a value
                    // that is not a JSON object fails this cast.
                    setClass(c, (JsonObject) e, must);
                }
            }
            for(Field f : clazz.getDeclaredFields()) {
                // Private static fields are matched too, since getDeclaredFields ignores
                // visibility.
                JsonElement e = config.get(f.getName());
                if(e != null) {
                    setField(clazz, f, e);
                } else if(must == true) {
                    throw new IllegalAccessException("Could not found KEY: " + clazz.getSimpleName() + "." + f.getName());
                }
            }
        }
    }

    /**
     * Tries the string as a URL first, then as a resource resolved against clazz; a null string
     * loads nothing and throws nothing.
     */
    public static void load(Class clazz, String urlOrResource) {
        if(urlOrResource != null) {
            InputStream in = null;
            try {
                in = new URL(urlOrResource).openStream();
            } catch (IOException e) {
                in = clazz.getResourceAsStream(urlOrResource);
            }

            if(in == null) {
                log.error("[KALEIDO] Could not loaded '{}' resource.", urlOrResource);
                throw new IllegalArgumentException("Could not loaded a resource: " + urlOrResource);

            }

            // try-with-resources closes the stream however parsing ends; access and IO failures
            // become IllegalArgumentException naming the source.
            try (InputStream stream = in) {
                load(clazz, stream);
            } catch (IllegalAccessException | IOException e) {
                throw new IllegalArgumentException("Could not be loadable: " + urlOrResource, e);
            }
        }
    }

    public static void load(Class clazz, InputStream in) throws UnsupportedEncodingException, IllegalAccessException {
        if(in != null) {
            JsonParser parser = new JsonParser();
            // The root of the document must be a JSON object, or this cast fails; missing keys are
            // allowed because must is false.
            JsonObject config = (JsonObject) parser.parse(new InputStreamReader(in, "UTF-8"));
            setClass(clazz, config, false);
        }
    }


    /**
     * For each non-enum nested class of clazz, after those of its superclass, writes a JSON object
     * named by the class's simple name that holds the nested class's non-final fields, then
     * recurses into it for deeper nesting. Fields declared directly on clazz are not written, so
     * for Config only the Kaleido group appears.
     */
    private static void writeClass(JsonWriter writer, Class clazz) throws IOException {
        if (clazz != null && writer != null) {
            writeClass(writer, clazz.getSuperclass());

            Class[] classes = clazz.getDeclaredClasses();
            for (Class c : classes) {
                if (c.isEnum() == false) {
                    writer.name(c.getSimpleName());
                    writer.beginObject();
                    for (Field f : c.getDeclaredFields()) {
                        boolean accessible = f.isAccessible();
                        f.setAccessible(true);
                        // constants are not written out
                        if ((f.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                            continue;
                        }

                        try {
                            writer.name(f.getName());
                            if (f.getType().equals(String.class)) {
                                // A null String, such as an unset Environment, is written as JSON
                                // null.
                                writer.value((String) f.get(c));
                            } else if (f.getType().equals(String[].class)) {
                                writer.beginArray();
                                for (String str : (String[]) f.get(c)) {
                                    writer.value(str);
                                }
                                writer.endArray();
                            } else if (f.getType().equals(Integer.class)) {
                                writer.value((Integer) f.get(c));
                            } else if (f.getType().equals(Boolean.class)) {
                                writer.value(((Boolean) f.get(c)).booleanValue());
                            } else if (f.getType().equals(JsonObject.class)) {
                                // Written as a JSON subtree rather than a string, so load reads it
                                // back as a JsonObject.
                                Streams.write((JsonObject) f.get(c), writer);
                            } else if (f.getType().equals(int[].class)) {
                                writer.beginArray();
                                for (int i : (int[]) f.get(c)) {
                                    writer.value(i);
                                }
                                writer.endArray();
                            } else if (f.getType().equals(EnvironmentInformation.class)) {
                                // Written through Gson's tree form, the same mapping setField uses
                                // when reading it back.
                                Streams.write(new Gson().toJsonTree(f.get(c)), writer);
                            } else {
                                try {
                                    // Fallback for other types: a static getter named get plus the
                                    // field name, written as its toString.
                                    Method method = c.getDeclaredMethod("get" + f.getName());
                                    writer.value(method.invoke(null).toString());
                                } catch (Exception e) {
                                    log.error("Failed to parse configuration. ", e);
                                    throw new IllegalArgumentException("Unsupported configurable type!. ");
                                }
                            }

                        } catch (IllegalAccessException e) {
                        }
                        f.setAccessible(accessible);
                    }
                    writeClass(writer, c);
                    writer.endObject();
                }
            }
        }
    }


    /**
     * The output has the same layout that load reads.
     */
    public static void dump(Class clazz, Writer out) throws IOException {
        // Two-space indentation; the whole output is one JSON object whose members are the nested
        // class groups.
        JsonWriter writer = new JsonWriter(out);
        writer.setIndent("  ");
        writer.beginObject();
        writeClass(writer, clazz);
        writer.endObject();
        // Flushes the JsonWriter without closing out, so the caller keeps ownership of the Writer.
        writer.flush();
    }

    static final Logger log = LoggerFactory.getLogger(Config.class);
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
