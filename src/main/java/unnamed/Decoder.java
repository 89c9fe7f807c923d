package unnamed;

/**
 * Evaluates the stat formulas that General.bin stores in a general's strings, such as
 * "100+lv*20". Integers, + and * and the variable lv (the general's level) are read; anything
 * else throws PathException.
 */
public final class Decoder {
    private final Player player;
    private String text;
    private int pos;

    public Decoder(Player player) {
        this.player = player;
    }

    public final long decode(String formula) throws PathException {
        text = formula;
        pos = 0;
        long value = sum();
        if (pos != text.length()) {
            throw new PathException(formula);
        }
        return value;
    }

    private long sum() throws PathException {
        long value = product();
        while (pos < text.length() && text.charAt(pos) == '+') {
            pos++;
            value += product();
        }
        return value;
    }

    private long product() throws PathException {
        long value = factor();
        while (pos < text.length() && text.charAt(pos) == '*') {
            pos++;
            value *= factor();
        }
        return value;
    }

    private long factor() throws PathException {
        if (text.startsWith("lv", pos)) {
            pos += 2;
            return player.level;
        }
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        if (start == pos) {
            throw new PathException(text);
        }
        return Long.parseLong(text.substring(start, pos));
    }
}
