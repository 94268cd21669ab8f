/*
 * Part of the stand-in for Google's Drive servers (see DriveStubServer): reads the two request
 * parameters of Drive v3 that shape an answer, the search query "q" of files.list and the partial
 * response selector "fields".
 *
 * q: clauses joined by "and", each one of
 *   '<id>' in parents
 *   name = '<text>'        name != '<text>'
 *   mimeType = '<text>'    mimeType != '<text>'
 *   trashed = true|false   trashed != true|false
 * Text is quoted with ' and may hold \' and \\. Anything else is refused as Drive refuses a bad query.
 */
package stubs.drive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DriveQuery {

    private static final class Clause {
        final String field;   // "parents", "name", "mimeType" or "trashed"
        final boolean negate;
        String value;

        Clause(String field, boolean negate, String value) {
            this.field = field;
            this.negate = negate;
            this.value = value;
        }
    }

    private final List<Clause> clauses = new ArrayList<>();

    private DriveQuery() {
    }

    /** Parses q; null or blank matches everything. Throws IllegalArgumentException on a bad query. */
    static DriveQuery parse(String q) {
        DriveQuery query = new DriveQuery();
        if (q == null || q.trim().isEmpty()) {
            return query;
        }
        List<String[]> tokens = tokenize(q);
        int i = 0;
        while (true) {
            String[] first = token(tokens, i++);
            if (first[0].equals("str")) {
                expectWord(token(tokens, i++), "in");
                expectWord(token(tokens, i++), "parents");
                query.clauses.add(new Clause("parents", false, first[1]));
            } else if (first[0].equals("word")
                    && (first[1].equals("name") || first[1].equals("mimeType") || first[1].equals("trashed"))) {
                String[] op = token(tokens, i++);
                if (!op[0].equals("op")) {
                    throw invalid();
                }
                String[] value = token(tokens, i++);
                if (first[1].equals("trashed")) {
                    String v = value[1].toLowerCase(Locale.ROOT);
                    if (!value[0].equals("word") || !(v.equals("true") || v.equals("false"))) {
                        throw invalid();
                    }
                    query.clauses.add(new Clause("trashed", op[1].equals("!="), v));
                } else {
                    if (!value[0].equals("str")) {
                        throw invalid();
                    }
                    query.clauses.add(new Clause(first[1], op[1].equals("!="), value[1]));
                }
            } else {
                throw invalid();
            }
            if (i == tokens.size()) {
                return query;
            }
            expectWord(token(tokens, i++), "and");
        }
    }

    /** The folder id of the first "in parents" clause, or null when the query names none. */
    String parent() {
        for (Clause c : clauses) {
            if (c.field.equals("parents")) {
                return c.value;
            }
        }
        return null;
    }

    /** Replaces the alias "root" in parents clauses by the root folder's id. */
    void resolveRoot(String rootId) {
        for (Clause c : clauses) {
            if (c.field.equals("parents") && c.value.equals("root")) {
                c.value = rootId;
            }
        }
    }

    boolean matches(String parentId, String name, String mimeType, boolean trashed) {
        for (Clause c : clauses) {
            boolean hit;
            switch (c.field) {
                case "parents":
                    hit = c.value.equals(parentId);
                    break;
                case "name":
                    hit = c.value.equals(name);
                    break;
                case "mimeType":
                    hit = c.value.equals(mimeType);
                    break;
                default:
                    hit = Boolean.parseBoolean(c.value) == trashed;
                    break;
            }
            if (hit == c.negate) {
                return false;
            }
        }
        return true;
    }

    private static List<String[]> tokenize(String q) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= q.length()) {
                        throw invalid();
                    }
                    char d = q.charAt(i++);
                    if (d == '\\') {
                        if (i >= q.length()) {
                            throw invalid();
                        }
                        text.append(q.charAt(i++));
                    } else if (d == '\'') {
                        break;
                    } else {
                        text.append(d);
                    }
                }
                tokens.add(new String[]{"str", text.toString()});
            } else if (c == '=') {
                tokens.add(new String[]{"op", "="});
                i++;
            } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                tokens.add(new String[]{"op", "!="});
                i += 2;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new String[]{"word", q.substring(start, i)});
            } else {
                throw invalid();
            }
        }
        return tokens;
    }

    private static String[] token(List<String[]> tokens, int i) {
        if (i >= tokens.size()) {
            throw invalid();
        }
        return tokens.get(i);
    }

    private static void expectWord(String[] token, String word) {
        if (!token[0].equals("word") || !token[1].equalsIgnoreCase(word)) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid Value");
    }

    // ---- fields ----

    /**
     * Parses a fields selector such as "nextPageToken, files(id, name)" into a tree: each key maps
     * to null (take the whole value) or to the selector of its members.
     */
    static Map<String, Object> parseFields(String fields) {
        int[] pos = {0};
        Map<String, Object> tree = parseFieldList(fields, pos);
        if (pos[0] != fields.length()) {
            throw new IllegalArgumentException("Invalid field selection " + fields);
        }
        return tree;
    }

    private static Map<String, Object> parseFieldList(String s, int[] pos) {
        Map<String, Object> tree = new LinkedHashMap<>();
        while (true) {
            skipSpaces(s, pos);
            int start = pos[0];
            // Only commas, parentheses and spaces split a selector here, so a slash path such as
            // files/name, which Google's partial-response syntax reads as a nested member, becomes
            // a single key that matches nothing.
            while (pos[0] < s.length() && "(), ".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = s.substring(start, pos[0]);
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Invalid field selection " + s);
            }
            skipSpaces(s, pos);
            Object sub = null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseFieldList(s, pos);
                if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
                    throw new IllegalArgumentException("Invalid field selection " + s);
                }
                pos[0]++;
            }
            merge(tree, name, sub);
            skipSpaces(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                pos[0]++;
                continue;
            }
            return tree;
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> tree, String name, Object sub) {
        if (!tree.containsKey(name)) {
            tree.put(name, sub);
        } else if (tree.get(name) != null) {
            if (sub == null) {
                tree.put(name, null);
            } else {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) sub).entrySet()) {
                    merge((Map<String, Object>) tree.get(name), e.getKey(), e.getValue());
                }
            }
        }
    }

    private static void skipSpaces(String s, int[] pos) {
        while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') {
            pos[0]++;
        }
    }

    /** Keeps only the selected members of value (a Map, or a List of them); null selects it all. */
    @SuppressWarnings("unchecked")
    static Object select(Object value, Map<String, Object> selector) {
        if (selector == null || selector.containsKey("*")) {
            return value;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                out.add(select(o, selector));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) value;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : in.entrySet()) {
                if (selector.containsKey(e.getKey())) {
                    out.put(e.getKey(), select(e.getValue(), (Map<String, Object>) selector.get(e.getKey())));
                }
            }
            return out;
        }
        return value;
    }
}
