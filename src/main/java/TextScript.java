/*
 * Loads a text resource into a fixed byte buffer and reads numbered sections from it. A section
 * starts with '<', its tag number and '+'-separated values on the same line. Text lines follow,
 * read one by one with readLine until the next '<'. loadText must run first; selectSection then
 * fills values and places cursor at the section's first text line.
 */
import java.io.InputStream;

public class TextScript
{
    public int selectedOption = 1;
    public int optionCount = 0;
    public int length;
    public int cursor;
    public byte buffer[] = new byte[1200];
    public int[] values = new int[9]; 
    public int currentTag = -1;
    public int lineCount = 0;
    public int lastValue = -1;
    
    public boolean selectSection(int tag)
    {
        // Option state resets only when a different tag is chosen; countLines sets currentTag to
        // -1, so every newly loaded text resets it.
        if ( currentTag != tag )
        {
            selectedOption = 1;
            optionCount = 0;
            currentTag = tag;
        }
        lastValue = 0;
        int valueIndex = 0;
        for ( int i = 0; i < 9; i++ )
            values[i] = 0;
        cursor = findSection(tag);
        if ( cursor == -1 )
        {
            cursor = 0;
            return false;
        }
        // Parses each number after a '+' on the header line, at most nine; for example, "<3+50+4"
        // gives values 50 and 4. At the newline advanceTo leaves cursor one before it, so adding 2
        // lands on the next line.
        while ( advanceTo('+') )
        {
            lastValue = values[valueIndex++] = parseNumber(cursor); 
        }
        cursor += 2;
        return true;
    }
    
    public int parseNumber(int offset)
    {
        int result = 0;
        int i = offset;
        while ( i < length && !(buffer[i] >= '0' && buffer[i] <= '9') )
            i++;
        while ( i < length && (buffer[i] >= '0' && buffer[i] <= '9') )
        {
            result = result*10 + (buffer[i++] - '0');
        }
        cursor = i;
        return result;
    }

    public void loadText(final String resname)
    {
        String fname = "/text/" + resname + ".txt";
        length = 0;
		try 
        {
            InputStream is = getClass().getResourceAsStream(fname);
            try
            {
                int n;
                // One byte is kept free for the terminator, so at most 1199 bytes are read.
                while ( length < buffer.length - 1 && (n = is.read(buffer, length, buffer.length - 1 - length)) > 0 )
                    length += n;
                buffer[length] = '\0';
            }
            finally
            {
                is.close();
            }
        }
        catch ( Exception e ) { System.out.println(e); }
        countLines();
        cursor = 0;
    }
    
    public String readLine()
    {
        int i = cursor;
        String result = null;
        
        while ( i < length )
        {
            // A '<' ends the section: null is returned and cursor stays on it, so later calls also
            // return null.
            if ( buffer[i] == '<' )
            {
                cursor = i;
                return null;
            }
            if ( buffer[i] != '\n' )
            {
                i++;
                if ( i < length )
                    continue;
            }
            try
            {
                result = new String(buffer, cursor, i - cursor, "UTF-8");
            }
            catch ( Exception e) { System.out.println(e); }
            break;
        }
        // Skips past the newline; a last line without one runs to the end of the buffer.
        cursor = i + 1;
        return result;
    }
    
    public int findSection(int tag)
    {
        for ( int i = 0; i < length; i++ )
        {
            // parseNumber moves cursor as a side effect; selectSection overwrites it with the
            // returned position.
            if ( buffer[i] == '<' && parseNumber(i) == tag )
                return i;
        }
        return -1;
    }
    
    public void countLines()
    {
        int count = 0;
        for ( int i = 0; i < length; i++ )
        {
            if ( buffer[i] == '\n' )
                count++;
        }
        lineCount = count;
        currentTag = -1;
    }

    
    public boolean advanceTo(final char c)
    {
        int i = cursor;
        while ( i < length )
        {
            if ( buffer[i] == '\n' )
            {
                cursor = i - 1;
                return false;
            }
            if ( buffer[i] == c ) break;
            i++;
        }
        cursor = i;
        return true;
    }
}
