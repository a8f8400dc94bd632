/*
 * Stand-in for the IO device's runtime (not the device's code): the java.util.Json of its Java
 * runtime, patched into java.base. A JSON object with its key order kept; objects come back as
 * Json, arrays as Json[], numbers as Integer, Long or Double.
 */
package java.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Json
{
    private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();

    public Json()
    {
    }

    public Json(String text)
    {
        Reader reader = new Reader(text);
        reader.readObject(this);
        reader.skipSpace();
        if (reader.pos < text.length())
            throw reader.error("end of text expected");
    }

    public Json(File file) throws IOException
    {
        this(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public Object get(String key)
    {
        return _values.get(key);
    }

    public void put(String key, Object value)
    {
        _values.put(key, value);
    }

    public void save(File file)
    {
        try
        {
            File parent = file.getAbsoluteFile().getParentFile();
            if (null != parent) parent.mkdirs();
            Files.write(file.toPath(), toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value)
    {
        if (value instanceof Json)
        {
            sb.append('{');
            String separator = "";
            for (Map.Entry<String, Object> entry : ((Json)value)._values.entrySet())
            {
                sb.append(separator);
                write(sb, entry.getKey());
                sb.append(':');
                write(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        }
        else if (value instanceof Object[])
        {
            sb.append('[');
            Object[] array = (Object[])value;
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) sb.append(',');
                write(sb, array[i]);
            }
            sb.append(']');
        }
        else if (value instanceof String)
        {
            sb.append('"');
            for (char c : ((String)value).toCharArray())
            {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
                else sb.append(c);
            }
            sb.append('"');
        }
        else
        {
            // numbers, booleans and null
            sb.append(value);
        }
    }

    private static class Reader
    {
        private final String text;
        private int pos;

        Reader(String text)
        {
            this.text = text;
        }

        IllegalArgumentException error(String what)
        {
            return new IllegalArgumentException("JSON: " + what + " at " + pos);
        }

        void skipSpace()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean next(char c)
        {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c)
        {
            if (!next(c)) throw error("'" + c + "' expected");
        }

        Json readObject(Json json)
        {
            expect('{');
            if (next('}')) return json;
            do
            {
                skipSpace();
                String key = readString();
                expect(':');
                json.put(key, readValue());
            }
            while (next(','));
            expect('}');
            return json;
        }

        Object readValue()
        {
            skipSpace();
            if (pos >= text.length()) throw error("value expected");
            char c = text.charAt(pos);
            if (c == '{') return readObject(new Json());
            if (c == '"') return readString();
            if (c == '[')
            {
                pos++;
                ArrayList<Json> list = new ArrayList<>();
                if (!next(']'))
                {
                    do
                    {
                        Object element = readValue();
                        if (!(element instanceof Json)) throw error("only arrays of objects are read");
                        list.add((Json)element);
                    }
                    while (next(','));
                    expect(']');
                }
                return list.toArray(new Json[0]);
            }
            for (String word : new String[] {"true", "false", "null"})
            {
                if (text.startsWith(word, pos))
                {
                    pos += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            try
            {
                if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.valueOf(number);
                long value = Long.parseLong(number);
                return value == (int)value ? (Object)Integer.valueOf((int)value) : (Object)Long.valueOf(value);
            }
            catch (NumberFormatException ex)
            {
                throw error("value expected");
            }
        }

        String readString()
        {
            if (pos >= text.length() || text.charAt(pos) != '"') throw error("string expected");
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true)
            {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\')
                {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("unterminated string");
                char escaped = text.charAt(pos++);
                switch (escaped)
                {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("bad escape");
                        sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(escaped);
                }
            }
        }
    }
}
