package com.common.utils;

/**
 * Splits text at a separator character.
 */
public class Tokenizer
{
    /**
     * Every separator ends a token, so adjacent separators give empty tokens; null gives null.
     */
    public static String[] parse(String text, char sep)
    {
        return org.apache.commons.lang.StringUtils.splitPreserveAllTokens(text, sep);
    }
}
