/*
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks: an in-memory key
 * store of AES keys and a key generator that files each new key under the alias of its
 * KeyGenParameterSpec. Installed by the start and the tests, never by the app.
 */
package com.syrolio.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Registers an in-memory key store and AES key generator under the provider name AndroidKeyStore;
 * each key the generator makes goes into the shared KEYS map under its spec's alias, where the
 * store reads and writes it.
 */
public final class KeyStoreStandIn extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public KeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Puts the stand-in first, once. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(new KeyStoreStandIn(), 1);
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
    }
    @Override protected void engineInit(int keysize, SecureRandom random) {}

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        // The key is always 256 bits whatever the spec asks, and it keeps its raw bytes, unlike
        // Android's key store, whose keys give null from getEncoded.
        aes.init(256);
        SecretKey key = aes.generateKey();
        if (alias != null) KEYS.put(alias, key);
        return key;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }
}
