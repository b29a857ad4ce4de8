/*
 * Base class for stores that keep values encrypted in a preference store chosen by instanceKey,
 * keyed by a hash of a persistent instance id, plus static helpers for a marker-interleaved Base64
 * encoding, its decoder and device ids. Writes turn numbers and text into their string form and
 * other objects into JSON before encrypting; reads decrypt and parse the string back into the
 * requested type, and getString2 gives null on any failure. The instance id is loaded once,
 * generated from the device when absent, and cached, and it feeds getCipherKey.
 */
package com.solrozo.qcm.monetizations.core;

import app.storage.PreferenceStore;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.storage.PrefsHelper;
import app.util.TaskPromise;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import background.BackgroundTask;

import com.solrozo.qcm.engines.QcmMaker;

import device.ConnectionInfo;

import json.JsonMapper;

import promise.Promise;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import crypto.CipherUtils;
import crypto.HashUtils;

public abstract class SecureStorage
{

    // Drops the decoy marker placed before each chunk (its value gives the chunk length), then Base64-decodes the rest
    public static String deobfuscate(final String hash)
    {
        char[] hashChunk = hash.toCharArray();

        String cleansedHash = "";
        int grabFirstCharAfter = 0;

        final List<String> srcs = Arrays.asList(TOKENS);

        int matchedChars = 0;

        for(int i = 0; i < hashChunk.length; i++)
        {
            char c = hashChunk[i];

            // i and matchedChars always agree at this check, so the character read is the current
            // one; its digit value or TOKENS index n means the next n characters are data and the
            // one after is the next marker. For example, "2abBcd" keeps ab, reads B as 2, keeps
            // cd, and Base64-decodes "abcd".
            if(matchedChars == grabFirstCharAfter)
            {
                matchedChars++;

                String token = "" + hashChunk[grabFirstCharAfter];
                // A marker that is neither a single digit nor in TOKENS gives -1, so no later
                // position matches and every remaining character is kept.
                int idx = token.matches("\\d") ? Integer.parseInt(token) : srcs.indexOf(token);

                grabFirstCharAfter = idx + matchedChars;
                continue;
            }

            matchedChars++;

            cleansedHash += c;
        }
        byte[] bytes = Base64.decode(cleansedHash, Base64.NO_WRAP);
        cleansedHash = new String(bytes);
        return cleansedHash;
    }
    
    // Base64-encodes and inserts a random-length marker (digit or token) before each chunk
    public static String obfuscate(final String hash)
    {
        // Encodes the default-charset bytes without line breaks, so marker positions count only
        // Base64 characters.
        byte[] bytes = Base64.encode(hash.getBytes(), Base64.NO_WRAP);

        String base64 = new String(bytes);
        char[] hashChunk = base64.toCharArray();

        int hydratedPosition = 0;

        int checkDecoy = 0;

        final Random r = new Random();

        String obfuscatedHash = "";
        for(char c : hashChunk)
        {
            // A marker goes before the first character and then after each run of num characters.
            // num is 1 to 9 and is written either as the digit or as TOKENS[num], chosen at
            // random. For example, Base64 "abcd" with draws 2 and 2 can give "2abBcd" or "2ab2cd",
            // so repeated calls encode the same input differently. No marker follows the last
            // character.
            if(hydratedPosition == checkDecoy)
            {
                int num = randomInt(1, 10);

                checkDecoy += num;

                if(r.nextBoolean())
                {
                    obfuscatedHash += num;
                }
                else
                {
                    obfuscatedHash += TOKENS[num];
                }
            }

            obfuscatedHash += c;
            hydratedPosition++;
        }
        return obfuscatedHash;
    }

    public static String decode(final String hash)
    {
        return deobfuscate(hash);
    }

    public static String get(final String hash)
    {
        return deobfuscate(hash);
    }

    public static String base64Decode(final String paramString)
    {
        final byte[] bytes = Base64.decode(paramString, Base64.NO_WRAP);
        return new String(bytes);
    }

    /**
     * Falls back from ANDROID_ID to ConnectionInfo.getId (only with a context) and then to a
     * random UUID, which differs on every call.
     */
    public static String getDeviceId(final Context context)
    {
        String id = null;
        if(context != null)
        {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if(StringUtils.isEmpty(id) && context != null)
        {
            id = ConnectionInfo.getId();
        }

        if(StringUtils.isEmpty(id))
        {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    private static String hashId(String id) throws IOException, NoSuchAlgorithmException
    {
        return HashUtils.hash(id.getBytes());
    }

    public static String loadInstanceId(final Context context, final String instanceKey)
    {
        // The id is kept unencrypted under "instanceId" in the same store, since the cipher key is
        // derived from it; once written, later calls return the stored value instead of a new
        // fallback.
        final PrefsHelper mapper = QcmMaker.getInstance2().getPreferences(instanceKey);
        String id = mapper.getString3("instanceId");

        if(StringUtils.isEmpty(id))
        {
            id = getDeviceId(context);
            mapper.putString("instanceId", id);
        }
        return id;
    }

    public static String generateId(final Context context)
    {
        return loadInstanceId(context, "base_id");
    }

    /**
     * Draws from [0, max) until the value is at least min, so the result lies in [min, max - 1],
     * which is 1 to 9 for (1, 10); max must be greater than min, or no draw qualifies.
     */
    public static int randomInt(final int min, final int max)
    {
        int rand;
        final Random r = new Random();
        do
        {
            rand = r.nextInt(max);

        }
        while(rand < min);
        return rand;
    }

    /**
     * Letter markers, where the entry at index n stands for a run length of n; the decoder matches
     * them by exact string.
     */
    final static String[] TOKENS = new String[]{"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    protected SecureStorage(final Context context, final String instanceKey)
    {
        this.context = context;
        this.instanceKey = instanceKey;
    }

    /**
     * Runs putValue on a background task and returns its promise.
     */
    public Promise putValueAsync(final String key, final Object value)
    {
        return TaskPromise.runTask(new BackgroundTask<Void>()
        {
            @Override
            protected Void run(tasks.Promise.TaskContext taskContext) throws IOException, NoSuchAlgorithmException
            {
                putValue(key, value);
                return null;
            }
        });
    }

    protected synchronized void putValue(final String key, final Object value) throws IOException, NoSuchAlgorithmException
    {
        final PreferenceStore preferenceStore = getStore();
        // A null value deletes the key, so later reads see it as absent.
        if(value == null)
        {
            preferenceStore.remove(key);
            return;
        }

        // Numbers and text are stored through toString, so the typed getters can parse them; any
        // other value, Boolean included, goes through JsonMapper.
        boolean isPlainString = value instanceof Number || value instanceof CharSequence;
        String json = isPlainString ? value.toString() : new JsonMapper().toJson(value);

        // Encrypted with the hash of the instance id, so changing the id changes the key for all
        // later reads and writes.
        preferenceStore.putString(key, this.cipher.encrypt(json, getCipherKey()));
    }

    protected boolean getBoolean(final String key)
    {
        final String raw = getString2(key);
        return StringUtils2.toBoolean(raw);
    }

    public Context getContext()
    {
        return context;
    }

    protected double getDouble(final String key)
    {
        return StringUtils2.toDouble3(getString2(key));
    }

    public String getInstanceId()
    {
        // Cached after the first load; setInstanceId replaces the cache.
        if(cachedInstanceId != null)
        {
            return cachedInstanceId;
        }

        return cachedInstanceId = loadInstanceId(this.context, instanceKey);
    }

    protected int getInt(final String key)
    {
        return getInt2(key);
    }

    protected String getString(final String key)
    {
        return getString2(key);
    }

    protected int getInt2(final String key)
    {
        final String raw = getString2(key);
        return StringUtils2.toInt(raw);
    }

    protected long getLong(final String key)
    {
        return StringUtils2.toLong(getString2(key));
    }

    protected PreferenceStore getStore()
    {
        return QcmMaker.getInstance2().getPreferences(instanceKey);
    }

    protected String getString2(final String key)
    {
        String out = null;

        try
        {
            final PreferenceStore preferenceStore = getStore();
            out = preferenceStore.getString3(key);
            // Empty stored strings skip decryption and are returned as they are; any exception,
            // including one from getCipherKey, yields null.
            if(!TextUtils.isEmpty(out))
            {
                out = this.cipher.decrypt(out, getCipherKey());
            }
        }
        catch(Exception e)
        {
            out = null;
        }

        return out;
    }

    protected <T> T getValue(final String key, final Class<T> type)
    {
        try
        {
            Object data = null;

            // Primitive and boxed types go through the typed getters and come back boxed; other
            // classes are JSON-decoded from the decrypted string. Exceptions are printed and null
            // is returned.
            if(type == String.class)
            {
                data = getString2(key);
            }
            else if(type == int.class || type == Integer.class)
            {
                data = new Integer(getInt2(key));
            }
            else if(type == long.class || type == Long.class)
            {
                data = new Long(getLong(key));
            }
            else if(type == boolean.class || type == Boolean.class)
            {
                data = new Boolean(getBoolean(key));
            }
            else if(type == double.class || type == Double.class)
            {
                data = new Double(getDouble(key));
            }
            else
            {
                String json = getString2(key);
                return (T) new JsonMapper().fromJson(json, type);
            }

            return (T) data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serves generic types, such as parameterized collections, that a Class cannot express.
     */
    protected Object getValue(final String key, final Type type)
    {
        try
        {
            final String json = getString2(key);
            return new JsonMapper().fromJson(json, type);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    protected Promise getValueAsync(final String key, final Class type)
    {
        return TaskPromise.runTaskNow(new BackgroundTask<Object>()
        {
            @Override
            protected Object run(tasks.Promise.TaskContext taskContext)
            {
                return SecureStorage.this.getValue(key, type);
            }
        });
    }

    protected Promise getValueAsync(final String key, final Type type)
    {
        return TaskPromise.runTaskNow(new BackgroundTask<Object>()
        {
            @Override
            protected Object run(tasks.Promise.TaskContext taskContext)
            {
                return SecureStorage.this.getValue(key, type);
            }
        });
    }

    protected double increment(final String key, final double n)
    {
        // For example, a stored "2.5" with n = 1 stores 3.5 as the string "3.5".
        double value = getDouble(key);
        value += n;
        putSafe(key, value);
        return value;
    }

    protected boolean containsKey(String key)
    {
        return getStore().hasKey(key);
    }

    public String getCipherKey() throws IOException, NoSuchAlgorithmException
    {
         // Recomputed on every read and write from the cached instance id.
         return hashId(getInstanceId());
    }

    private String cachedInstanceId = null;

    public void setInstanceId(String instanceId)
    {
        setInstanceId(instanceId, true);
    }
    Context context;

    public void setInstanceId(String instanceId, boolean persist)
    {
        this.cachedInstanceId = instanceId;
        if(persist)
        {
            // With a null id the cache was just cleared, so getInstanceId reloads or generates the
            // stored id and writes it back.
            getStore().putString("instanceId", StringUtils.isEmpty(instanceId) ? getInstanceId() : instanceId);
        }
    }

    private final String           instanceKey;
    private final CipherUtils      cipher = new CipherUtils();

    protected boolean putSafe(String k, Object o)
    {
        try
        {
            // Exceptions from hashing or encryption are swallowed and reported only as false.
            putValue(k, o);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
