package com.alvario.ezlib;

/**
 * Sort keys for names: lower case, with each run of digits padded to ten places so that
 * "vol2" sorts before "vol10".
 */
public class NameKey {

    public static String normalize(String name) {
        if (name == null) return "";
        String s = name.toLowerCase();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i;
                while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9') j++;
                String digits = s.substring(i, j);
                for (int k = digits.length(); k < 10; k++) sb.append('0');
                sb.append(digits);
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
