package com.velrarel.smartspeed.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velrarel.smartspeed.StorageDrill;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.cordova.bluetooth.BluetoothWrapper;

/**
 * Stand-in for the device that hosts the app: it provides the AndroidKeyStore that a phone has
 * and starts the app on the main thread, as Android does.
 */
public final class Device {
    private Device() {
    }

    /**
     * The device's "AndroidKeyStore": its key store is the JDK's PKCS12 store, and its RSA key
     * pair generator accepts any spec.
     */
    static final class AndroidKeyStoreProvider extends Provider {
        AndroidKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "Stand-in for the device's key store");
            putService(new Service(this, "KeyStore", "AndroidKeyStore", "sun.security.pkcs12.PKCS12KeyStore", null, null));
            putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator generator;

        public RsaGenerator() throws Exception {
            generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            generator.initialize(keysize, random);
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        }

        @Override
        public KeyPair generateKeyPair() {
            return generator.generateKeyPair();
        }
    }

    public static void installKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /**
     * Starts the app through BluetoothWrapper on the main looper and waits for it.
     */
    public static StorageDrill startApp(Context context) throws Exception {
        installKeyStore();
        return onMainThread(() -> BluetoothWrapper.start(context));
    }

    /** Runs the call on the main looper after what is already queued there, and waits for it. */
    public static <T> T onMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get();
    }
}
