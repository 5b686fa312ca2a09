package com.aldelix.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based Plist Parser (No external libraries).
 */

public class RegexPlistParser {

    /**
     * Takes the first string value after the key. Whitespace, including line breaks, may sit
     * between the two tags, and the value cannot contain '<'.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("<key>CFBundleShortVersionString</key>\\s*<string>([^<]+)</string>", Pattern.DOTALL);



    // Reads any Plist file and returns its CFBundleShortVersionString, or "Unknown"
    public static String getVersion(String plistPath) {
    
        // Any failure, such as a missing or unreadable file, ends in "Unknown", as does a file
        // without the key.
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(plistPath));
            String content = new String(bytes, "UTF-8");
            Matcher matcher = VERSION_PATTERN.matcher(content);



            if (matcher.find()) {
                return matcher.group(1);
            }

        } catch (Exception e) {
            // Silently fall back to "Unknown"
        }
        return "Unknown";
    }
}
