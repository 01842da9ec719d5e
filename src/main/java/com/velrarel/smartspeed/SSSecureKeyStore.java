/*
 * Stores and reads string values for an Android app by two routes. set, get and remove work
 * through the SecurePreferences library under the given key. setLongKey and getLongKey write and
 * read the UTF-8 bytes of a value in an app-private file named SKS_KEY_FILE followed by the key,
 * through the nested KeyStorage. setLongKey also checks the platform key store for an alias equal
 * to the key and builds an RSA generator spec when that alias is missing. Exceptions are logged
 * and absorbed, never thrown to callers.
 */
package com.velrarel.smartspeed;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class SSSecureKeyStore {
    private final Context _context;
    private final KeyStorage _keystorage;

    public SSSecureKeyStore(final Context context) {
        _context=context;
        _keystorage = new KeyStorage();
    }

    /**
     * Shared names: the log tag, the prefix KeyStorage puts before each key to form a file name,
     * and the key store providers that getKeyStore tries in order.
     */
    static class Constants {
        public static final String TAG = "SecureKeyStore";
        public static final  String SKS_FILENAME = "SKS_KEY_FILE";
        public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
        public static final String KEYSTORE_PROVIDER_1 = "AndroidKeyStore";
        public static final String KEYSTORE_PROVIDER_2 = "AndroidKeyStoreBCWorkaround";
        public static final String KEYSTORE_PROVIDER_3 = "AndroidOpenSSL";
    }
    /**
     * Returns true even when SecurePreferences failed, because encrypt only logs its exceptions.
     */
    public boolean set(String key, String value){
        encrypt(key,value);
        return true;
    }
    /**
     * The arguments are value then key, the reverse of set. Every path returns true, including
     * after a caught exception.
     */
    public boolean setLongKey(String value, String key){
        Log.i(Constants.TAG, "setLongKey: " + key);

        try {
            KeyStore keyStore = KeyStore.getInstance(getKeyStore());
            // A KeyStore must be loaded before containsAlias can be used. Passing null means no
            // input stream and no password.
            keyStore.load(null);

            if(!keyStore.containsAlias(key)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The spec is valid from now until one year from now.
                end.add(Calendar.YEAR, 1);


                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getContext())
                        .setAlias(key)
                        .setSubject(new X500Principal("CN=" + key))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", getKeyStore());
                kpGenerator.initialize(spec);
                Log.i(Constants.TAG, "created new key pairs");
            }
            // An empty value writes no file, so any file from an earlier call for this key keeps
            // its old contents. A null value throws here, and the catch below logs it.
            if(value.isEmpty()){
                Log.d(Constants.TAG, "Exception: input text is empty");
                return true;
            }
            byte[] keyInBytes = value.getBytes(StandardCharsets.UTF_8);
            // KeyStorage opens the file in MODE_PRIVATE, which replaces any earlier contents for
            // this key instead of appending to them.
            _keystorage.writeValues(getContext(),key,keyInBytes);


            Log.i(Constants.TAG, "key created and stored successfully");

        } catch (Exception ex) {
            Log.e(Constants.TAG, "setLongKey Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Delegates to decrypt, which determines what a missing or failing key returns.
     */
    public String get(String key){
        return decrypt(key);
    }
    /**
     * Returns null for both a missing file and an empty one. readValues gives a zero-length array
     * on error, which decodes to a string of length zero and fails the check below.
     */
    public String getLongKey(String key){
        Log.i(Constants.TAG, "getLongKey: " + key);

        try {
            byte[] output = _keystorage.readValues(getContext(),key);
            // For example, a file holding the 5 UTF-8 bytes of "hello" decodes to a string of
            // length 5 and is returned.
            String res = new String(output, 0,output.length, StandardCharsets.UTF_8);
            if(res.length() > 0) {
                Log.i(Constants.TAG, "getLongKey output read");
                return res;
            }
        }
        catch(Exception ex){
            Log.e(Constants.TAG,"getLongKey Exception: " + ex.getMessage());
        }

        return null;
    }

    /**
     * 'Encrypt' the user's secret by using SecurePreferences
     * @param alias The key alias to use for the 'encryption' of the secret
     * @param input The secret to encrypt
     */
    private void encrypt(String alias, String input) {
        Log.i(Constants.TAG, "encrypt: " + alias);
        try {

            SecurePreferences.setValue(_context,alias,input);

            Log.i(Constants.TAG, "key created and stored successfully");


        }catch (Exception ex) {
            Log.e(Constants.TAG, "encrypt Exception: " + ex.getMessage());
        }
    }

    /**
     * 'Decrypt' the user's secret by using SecurePreferences
     * @param alias The key alias to use for the 'encryption' of the secret
     * @return <code>String</code> The decrypted value for the given alias
     */
    private String decrypt(String alias){
        Log.i(Constants.TAG, "decrypt: " + alias);

        try {

            // Because the default is an empty string, a missing alias returns an empty string.
            // null comes back only when SecurePreferences throws.
            String output_string = SecurePreferences.getStringValue(_context,alias,"");
            Log.i(Constants.TAG, "decrypted output read");
            return output_string;
        }catch (Exception ex) {
            Log.e(Constants.TAG, "decrypt Exception: " + ex.getMessage());
        }

        return null;
    }
    /**
     * Always returns true. Removes both the SecurePreferences entry and the file written by
     * setLongKey.
     */
    public boolean remove(String key){
        Log.i(Constants.TAG, "removeKeyFile: " + key);
        try {
            // The SecurePreferences entry is removed first. If that throws, the catch skips
            // deleting the file.
            SecurePreferences.removeValue(_context,key);
            _keystorage.resetValues(_context,key);
            Log.i(Constants.TAG, "keys removed successfully");

        } catch (Exception ex) {
            Log.e(Constants.TAG, "Exception: " + ex.getMessage());
        }

        return true;
    }
    private Context getContext(){
        return _context;
    }

    // Returns the first keystore provider that can be instantiated.
    private String getKeyStore(){
        try {
            KeyStore.getInstance(Constants.KEYSTORE_PROVIDER_1);
            return Constants.KEYSTORE_PROVIDER_1;
        }
        catch (Exception ex){
            try {
                KeyStore.getInstance(Constants.KEYSTORE_PROVIDER_2);
                return Constants.KEYSTORE_PROVIDER_2;
            }
            catch (Exception ex1){
                // The third provider is returned without being tried. If it cannot be used,
                // KeyStore.getInstance fails later in setLongKey, where the exception is caught
                // and logged.
                return Constants.KEYSTORE_PROVIDER_3;
            }
        }
    }

    /**
     * Writes, reads and deletes one app-private file per key, named SKS_FILENAME followed by the
     * key. Each of its methods logs and absorbs its own exceptions.
     */
    final static class KeyStorage {

        public void writeValues(Context context, String key, byte[] vals) {
            try {

                String stor = Constants.SKS_FILENAME + key;
                FileOutputStream fos = context.openFileOutput(stor, Context.MODE_PRIVATE);

                fos.write(vals);
                fos.close();
            }catch(Exception ex) {
                Log.e(Constants.TAG, "Exception: " + ex.getMessage());
            }
        }

        public byte[] readValues(Context context,String key) {
            byte[] buffer;
            try {
                String stor = Constants.SKS_FILENAME + key;
                FileInputStream fis = context.openFileInput(stor);

                // Reads in 8192-byte chunks until read returns -1, so a file of any length is
                // collected. For example, a 10000-byte file takes one read of 8192 bytes and one
                // of 1808.
                buffer = new byte[8192];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (int n; (n = fis.read(buffer)) != -1; ) {
                    bos.write(buffer, 0, n);
                }
                buffer = bos.toByteArray();
                fis.close();
            }
            catch(Exception ex) {
                Log.e(Constants.TAG, "Exception: " + ex.getMessage());
                // On any failure, including a missing file, the caller gets an empty array rather
                // than null.
                buffer = new byte[0];
            }
            return buffer;
        }

        public void resetValues(Context context, String key) {
            try {
                // deleteFile returns false rather than throwing when the file does not exist, so a
                // missing file is not logged.
                context.deleteFile(Constants.SKS_FILENAME + key);
            }
            catch(Exception ex) {
                Log.e(Constants.TAG, "Exception: " + ex.getMessage());
            }
        }
    }
}
