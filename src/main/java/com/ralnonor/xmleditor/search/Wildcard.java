package com.ralnonor.xmleditor.search;

import com.ralnonor.util.Local;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds patterns parsed from a comma-separated list. Text matches if any one pattern matches. Only
 * '*' (any run of characters, possibly empty) and '?' (exactly one character) are special, and
 * literals compare case-sensitively.
 */
public class Wildcard
{
    private ArrayList patterns = new ArrayList();
    /**
     * Backtracking stack, reused across calls and grown when needed. One instance must therefore
     * not match from two threads at once.
     */
    private int[] stack = new int[0];

    /**
     * Parses a comma separated list of patterns into this wildcard.
     * @param pattern The pattern to interpolate.
     * @return parse error, null if no error
     */
    public String parse(final String pattern)
    {
        return parsePatterns(pattern, this.patterns);
    }

    /**
     * @param text The string to match against the wildcard.
     * @return <code>true</code> if the string matches the filter pattern,
     * <code>false</code> otherwise.
     */
    public boolean match(String text)
    {
        final char[] s_arr = text.toCharArray();
        // Empty text never matches, not even the "*" pattern.
        if (s_arr.length == 0)
            return false;
        for (int i = 0; i < this.patterns.size(); i++)
            if (match(s_arr, (char[]) this.patterns.get(i)))
                return true;
        return false;
    }

    /**
     * Matches a string against a single pattern.
     * Each asterisk met pushes a pair (pattern index after the asterisk,
     * string index) on a stack; on a mismatch the topmost asterisk is
     * made to cover one more character and matching resumes from there.
     * 
     * @param s_arr string to be matched to pattern
     * @param p_arr pattern
     * @return whether the pattern matched the string
     */
    private boolean match(char[] s_arr, char[] p_arr)
    {
        int i1 = 0; // index for s
        int i2 = 0; // index for p
        int s_length = s_arr.length;
        int p_length = p_arr.length;
        int stack_ptr = 0;

        if (p_length == 0)
            return false;
        if (p_length == 1 && p_arr[0] == '*')
            return true;
        // Shortcut for "*.*": it matches only text that contains a dot.
        if (p_length == 3 && p_arr[0] == '*' && p_arr[1] == '.'
            && p_arr[2] == '*' && contains(s_arr, s_length, '.'))
            return true;

        // two stack entries per asterisk
        if (this.stack.length < 2 * p_length)
            this.stack = new int[2 * p_length];

        while (i1 < s_length || i2 < p_length)
        {
            boolean no_match = false;
            if (i2 == p_length || (i1 == s_length && p_arr[i2] != '*'))
                no_match = true;
            else
            {
                char ch = p_arr[i2];
                switch (ch)
                {
                    case '*' :
                        i2++;
                        this.stack[stack_ptr++] = i2;
                        this.stack[stack_ptr++] = i1;
                        break;
                    case '?' :
                        i1++;
                        i2++;
                        break;
                    default :
                        if (ch == s_arr[i1])
                        {
                            i1++;
                            i2++;
                        } else
                            no_match = true;
                }
            }

            if (no_match)
            {
                // Example: "a*c" against "abc". 'a' matches and '*' pushes (2,1). 'c' fails
                // against 'b', so the star takes 'b' and the match resumes at i1=2, i2=2, where
                // 'c' matches.
                extract_stack: while (stack_ptr != 0)
                {
                    // The most recent '*' absorbs one more character, and matching restarts just
                    // after that star.
                    i1 = 1 + this.stack[stack_ptr - 1];
                    this.stack[stack_ptr - 1] = i1;
                    i2 = this.stack[stack_ptr - 2];
                    // Keep this star while text remains, or when it ends the pattern and so
                    // swallows the rest. Otherwise drop it and retry the previous star.
                    if (i1 < s_length || i2 == p_length)
                        break extract_stack;
                    stack_ptr -= 2;
                }
                // Every star has been exhausted, so no alignment of pattern and text works.
                if (stack_ptr == 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Checks if a character is contained in a character array. 
     */
    private boolean contains(char[] str, int str_length, char ch)
    {
        for (int i = 0; i < str_length; i++)
            if (str[i] == ch)
                return true;
        return false;
    }

    /**
     * Parses the given patterns into arrays of characters added to the result list.
     * Successive stars are combined to be only a single star.
     * On malformed input, or if no pattern was found, the list holds only "*".
     * Groups separated by commas are put into the resulting list.
     * It is permissable to have data both before and after a *. (and after ,)
     * 
     * @return parse error, null if no error
     */
    private String parsePatterns(final String in_pattern, List result)
    {
        String error = null;
        int p_length, ptr, s_length, q_cnt;
        char[] p_arr;
        char c = 0;
        StringBuffer workspace;

        // Clearing first means each parse replaces all earlier patterns.
        result.clear();
        p_arr = in_pattern.toCharArray();
        p_length = p_arr.length;
        ptr = 0;
        workspace = new StringBuffer();

        group_loop: while (ptr < p_length)
        {
            s_length = 0; // number of successive *s
            q_cnt = 0; // number of successive ?s
            workspace.setLength(0);
            // Leading blanks are skipped. A blank ends a pattern, so a pattern cannot contain
            // spaces.
            while (ptr < p_length && p_arr[ptr] == ' ')
                ptr++;
            c = 0;

            string_loop: while (ptr < p_length && (c = p_arr[ptr]) != ' '
                && c != ',')
            {
                c = p_arr[ptr];
                if (c == '*')
                    s_length++;
                else if (c == '?')
                    q_cnt++;
                else
                {
                    // A literal first flushes the wildcard run before it. Example: "**?a" becomes
                    // "*a", and "??a" stays "??a".
                    addWild(workspace, s_length, q_cnt);
                    q_cnt = s_length = 0;
                    workspace.append(c);
                }
                ptr++;
            }

            // Flushes a wildcard run at the end of the pattern.
            addWild(workspace, s_length, q_cnt);

            // Put results into the array.
            if (workspace.length() > 0)
            {
                char[] tmp_arr = workspace.toString().toCharArray();
                result.add(tmp_arr);
            }

            // After a blank, only more blanks, a comma or the end of input may follow.
            if (c == ' ')
            {
                while (ptr < p_length && (c = p_arr[ptr]) == ' ')
                    ptr++;
            }

            if (c == ',')
            {
                ptr++;
                continue group_loop;
            }

            // Anything else is an error that names the character and its index. Example: "a b"
            // reports 'b' at position 2.
            if (ptr != p_length)
            {
                error = Local.format(
                    "Expecting , found {0} at position {1}", "" + c, ptr);
            }
            break group_loop;
        }

        // On an error or with no patterns, the list becomes just "*", which accepts any non-empty
        // text. Callers must check the returned error to tell the cases apart.
        if (result.size() == 0 || error != null)
        {
            result.clear();
            result.add("*".toCharArray());
        }
        return error;
    }

    /**
     * Turns the number of *'s and ?'s into an equivalent pattern string.
     * Any stars give a single star; otherwise each ? is kept.
     */
    private void addWild(StringBuffer workspace, int sCnt, int qCnt)
    {
        // Any star absorbs the question marks counted in the same run: "?*?" becomes "*".
        if (sCnt > 0)
        {
            workspace.append('*');
            sCnt = qCnt = 0;
        } else
        {
            while (qCnt-- > 0)
                workspace.append('?');
        }
    }
}
