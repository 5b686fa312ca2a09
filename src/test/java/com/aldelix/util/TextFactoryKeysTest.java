package com.aldelix.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * A key without text shows as (key){arguments} in the window: every key the compiled code passes
 * to TextFactory as a literal must be in the bundle. Copies left out of the build (in the numbered
 * folders) are not read.
 */
public class TextFactoryKeysTest
{
    private static final Pattern LITERAL_KEY = Pattern.compile(
        "TextFactory\\s*\\.\\s*get(?:Text|TranslatableText)\\s*\\(\\s*\"([^\"\\\\]*)\"(?=\\s*[,)])");

    @Test
    public void everyLiteralKeyOfTheCompiledCodeHasText() throws Exception
    {
        Set<String> missing = new TreeSet<>();
        for (Path sources : new Path[] {Paths.get("src/main/java"), Paths.get("stubs/src/main/java")})
        {
            try (Stream<Path> files = Files.walk(sources))
            {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
                {
                    Matcher key = LITERAL_KEY.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (key.find())
                        if (!TextFactory.isTextExists(key.group(1)))
                            missing.add(key.group(1) + " (" + file + ")");
                }
            }
        }
        assertEquals(new TreeSet<String>(), missing);
    }
}
