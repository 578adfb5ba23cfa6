package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The game's texts in the chosen language. Each language is a resource
 * /strings/LANG.txt in UTF-8, one text a line in index order; "\n" in a line
 * is a line break and {0}, {1}, ... are filled in by the callers.
 */
public final class Strings {
    /** The texts of the current language. */
    private static ObjectList texts = new ObjectList(90);

    /**
     * Loads the texts of the given language: en, fr, it, de or es.
     * @param lang  the language code
     */
    public static void setLanguage(String lang) {
        InputStream input = Strings.class.getResourceAsStream("/strings/" + lang + ".txt");
        if (input == null) {
            return;
        }
        texts.clear();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            int ch;
            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    texts.add(line.toString());
                    line.setLength(0);
                } else if (ch == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            if (line.length() > 0) {
                texts.add(line.toString());
            }
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns a text.
     * @param index  the text index
     * @return  the text
     */
    public static String get(int index) {
        return (String) texts.get(index);
    }

    /**
     * Returns a text with {0} filled in.
     * @param index  the text index
     * @param value  the number for {0}
     * @return  the text
     */
    public static String getWithInt(int index, int value) {
        return getWithArgs(index, new String[] {Integer.toString(value)});
    }

    /**
     * Returns a text with {0}, {1}, ... filled in.
     * @param index  the text index
     * @param args  the values, in order
     * @return  the text
     */
    public static String getWithArgs(int index, String[] args) {
        String text = get(index);
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            String value = String.valueOf(args[i]);
            int at = 0;
            while ((at = text.indexOf(key, at)) != -1) {
                text = text.substring(0, at) + value + text.substring(at + key.length());
                at += value.length();
            }
        }
        return text;
    }
}
