package com.quasatro.core.interfaces;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import crypto.ExceptionType;

/**
 * Use this to decode the data
 *
 * @param <Output> decode into
 * @param <Input> Decode from
 */
public interface Decoder<Output, Input> {
    /**
     * Each implementation maps one input form to one output; callers must handle every listed
     * checked exception unless the implementation declares fewer.
     */
    Output decode(Input input) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType;
}
