/*
 * Parses the stream once at construction into a tree: numbers become Double, known operator names
 * become their index in OPERATORS, and each braced block becomes a nested Object[]. Unknown tokens
 * are dropped. compute pushes the clipped inputs, runs the tree and pops the outputs. The stack
 * and its parallel isBool flags (booleans are held as 1 or 0) are instance fields, so compute is
 * synchronized and one instance runs a single evaluation at a time. Procedures are never pushed;
 * if and ifelse read the procedures placed just before them in the same array.
 */
package org.jpedal.function;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jpedal.objects.raw.PdfDictionary;

/**
 * Type 4: a PostScript calculator program, run on a stack of numbers and booleans.
 */
class PostScriptFunction extends PdfFunction {

    /**
     * Order matters: run and operate switch on these indices ("true" is 32, "if" 40, "ifelse" 41),
     * so inserting a name shifts every case after it.
     */
    private static final List<String> OPERATORS = Arrays.asList(
            "abs", "add", "atan", "ceiling", "cos", "cvi", "cvr", "div", "exp", "floor", "idiv", "ln", "log", "mod",
            "mul", "neg", "round", "sin", "sqrt", "sub", "truncate", "and", "bitshift", "eq", "false", "ge", "gt",
            "le", "lt", "ne", "not", "or", "true", "xor", "copy", "dup", "exch", "index", "pop", "roll", "if", "ifelse");

    /** the program: Double numbers, Integer operators (index in OPERATORS) and Object[] procedures */
    private final Object[] program;

    /**
     * Starts at 100 entries and is doubled by push when full.
     */
    private double[] stack = new double[100];
    private boolean[] isBool = new boolean[100];
    private int top;

    PostScriptFunction(PdfDictionary dict) {
        super(dict);
        byte[] data = dict.getDecodedStream();
        // ISO-8859-1 maps every byte to one character, so decoding cannot fail.
        String text = data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
        List<String> tokens = new ArrayList<>();
        // Braces are padded with spaces so that "{dup" splits into "{" and "dup". The emptiness
        // check drops the single empty token an empty program gives.
        for (String t : text.replace("{", " { ").replace("}", " } ").trim().split("\\s+")) {
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        // A one-element array, so nested parse calls move one shared cursor.
        int[] pos = {0};
        //the whole program is one procedure
        if (!tokens.isEmpty() && tokens.get(0).equals("{")) {
            pos[0] = 1;
        }
        program = parse(tokens, pos);
    }

    private static Object[] parse(List<String> tokens, int[] pos) {
        List<Object> code = new ArrayList<>();
        while (pos[0] < tokens.size()) {
            // A "}" closes the current level; a "{" recurses, and the nested procedure is added as
            // a single element.
            String t = tokens.get(pos[0]++);
            if (t.equals("}")) {
                break;
            } else if (t.equals("{")) {
                code.add(parse(tokens, pos));
            } else if (OPERATORS.contains(t)) {
                code.add(OPERATORS.indexOf(t));
            } else {
                try {
                    // Integers such as "3" also become Double, so integers and reals are not told
                    // apart.
                    code.add(Double.parseDouble(t));
                } catch (NumberFormatException e) {
                    //not part of the calculator language: ignored
                }
            }
        }
        return code.toArray();
    }

    @Override
    public synchronized float[] compute(float[] input) {
        // Resetting top discards anything left over from the previous call.
        top = 0;
        // One input per domain pair, for example a 4-value domain gives 2 inputs. A missing input
        // is pushed as 0.
        int inputs = domain == null ? input.length : domain.length / 2;
        for (int i = 0; i < inputs; i++) {
            push(clipInput(input, i), false);
        }
        run(program);
        // One output per range pair, or everything left on the stack when there is no range.
        int outputs = range == null ? top : range.length / 2;
        float[] out = new float[outputs];
        // Filled from the last output back: with stack [0.2 0.7] and 2 outputs, out[1] = 0.7 and
        // out[0] = 0.2. Outputs the stack cannot supply stay 0.
        for (int i = outputs - 1; i >= 0; i--) {
            out[i] = top > 0 ? (float) pop() : 0;
        }
        return clipOutput(out);
    }

    private void push(double v, boolean bool) {
        if (top == stack.length) {
            // isBool grows with stack, so the flags stay aligned with the values.
            stack = Arrays.copyOf(stack, top * 2);
            isBool = Arrays.copyOf(isBool, top * 2);
        }
        stack[top] = v;
        isBool[top++] = bool;
    }

    private double pop() {
        // Popping an empty stack yields 0 instead of failing.
        return top > 0 ? stack[--top] : 0;
    }

    private void run(Object[] code) {
        for (int i = 0; i < code.length; i++) {
            Object op = code[i];
            // An Object[] element matches neither branch: it is neither run nor pushed here, only
            // read back by the if or ifelse that follows it.
            if (op instanceof Double d) {
                push(d, false);
            } else if (op instanceof Integer n) {
                if (n == 40) { //if: bool {proc}
                    boolean b = pop() != 0;
                    // In "x 0 lt {neg} if" the boolean from lt is on top, because the procedure
                    // was not pushed, and the procedure is the element just before "if".
                    if (b && i > 0 && code[i - 1] instanceof Object[] proc) {
                        run(proc);
                    }
                } else if (n == 41) { //ifelse: bool {proc1} {proc2}
                    boolean b = pop() != 0;
                    // Runs only when two procedures directly precede "ifelse"; the boolean has
                    // been popped either way.
                    if (i > 1 && code[i - 2] instanceof Object[] p1 && code[i - 1] instanceof Object[] p2) {
                        run(b ? p1 : p2);
                    }
                } else {
                    operate(n);
                }
            }
        }
    }

    private void operate(int op) {
        double b, a;
        switch (op) {
            case 0 -> push(Math.abs(pop()), false);
            case 1 -> push(pop() + pop(), false);
            // Example: "1 0 atan" gives 90, and "-1 0 atan" gives -90, which is shifted to 270.
            case 2 -> { //atan: num den, degrees 0..360
                b = pop();
                a = pop();
                double deg = Math.toDegrees(Math.atan2(a, b));
                push(deg < 0 ? deg + 360 : deg, false);
            }
            case 3 -> push(Math.ceil(pop()), false);
            // The angle is taken in degrees, as for sin below.
            case 4 -> push(Math.cos(Math.toRadians(pop())), false);
            // The cast truncates toward zero: -2.7 gives -2.
            case 5 -> push((long) pop(), false);
            case 6, 24, 32 -> { //cvr leaves the number, false/true push a boolean
                if (op == 6) {
                    push(pop(), false);
                } else {
                    // true and false are stored as 1 and 0 and flagged as booleans.
                    push(op == 32 ? 1 : 0, true);
                }
            }
            case 7 -> {
                b = pop();
                a = pop();
                // Real division; a zero divisor gives Infinity or NaN under Java double rules.
                push(a / b, false);
            }
            case 8 -> {
                b = pop();
                a = pop();
                push(Math.pow(a, b), false);
            }
            case 9 -> push(Math.floor(pop()), false);
            case 10 -> {
                b = pop();
                a = pop();
                // Both operands are truncated first: "7 2 idiv" gives 3, "-7 2 idiv" gives -3, and
                // a zero divisor gives 0.
                push(b == 0 ? 0 : (long) a / (long) b, false);
            }
            case 11 -> push(Math.log(pop()), false);
            case 12 -> push(Math.log10(pop()), false);
            case 13 -> {
                b = pop();
                a = pop();
                // The sign follows the dividend: "-7 3 mod" gives -1. A zero divisor gives 0.
                push(b == 0 ? 0 : (long) a % (long) b, false);
            }
            case 14 -> push(pop() * pop(), false);
            case 15 -> push(-pop(), false);
            // floor(x + 0.5): 2.5 gives 3 and -2.5 gives -2.
            case 16 -> push(Math.floor(pop() + 0.5), false);
            case 17 -> push(Math.sin(Math.toRadians(pop())), false);
            case 18 -> push(Math.sqrt(pop()), false);
            case 19 -> {
                b = pop();
                a = pop();
                push(a - b, false);
            }
            case 20 -> push((long) pop(), false);
            case 21, 31, 33 -> { //and, or, xor: logical on booleans, bitwise on integers
                // Whether the result is a boolean is taken from the top operand only.
                boolean bool = top > 0 && isBool[top - 1];
                long y = (long) pop(), x = (long) pop();
                push(op == 21 ? x & y : (op == 31 ? x | y : x ^ y), bool);
            }
            case 22 -> {
                int shift = (int) pop();
                long x = (long) pop();
                // A negative shift moves right: "8 -2 bitshift" gives 2, and "1 3 bitshift" gives
                // 8.
                push(shift >= 0 ? x << shift : x >> -shift, false);
            }
            case 23, 25, 26, 27, 28, 29 -> {
                b = pop();
                a = pop();
                boolean r = switch (op) {
                    case 23 -> a == b;
                    case 25 -> a >= b;
                    case 26 -> a > b;
                    case 27 -> a <= b;
                    case 28 -> a < b;
                    default -> a != b;
                };
                push(r ? 1 : 0, true);
            }
            case 30 -> { //not
                boolean bool = top > 0 && isBool[top - 1];
                long x = (long) pop();
                // A boolean flips between 1 and 0; an integer is complemented bitwise, so "5 not"
                // gives -6.
                push(bool ? (x == 0 ? 1 : 0) : ~x, bool);
            }
            case 34 -> { //copy
                // Duplicates the top n entries in order, so [1 2 3] with "2 copy" becomes [1 2 3 2
                // 3]. When n exceeds the stack depth, nothing is copied.
                int n = (int) pop();
                int start = top - n;
                for (int i = 0; i < n && start >= 0; i++) {
                    push(stack[start + i], isBool[start + i]);
                }
            }
            case 35 -> {
                if (top > 0) {
                    push(stack[top - 1], isBool[top - 1]);
                }
            }
            case 36 -> {
                if (top > 1) {
                    swap(top - 1, top - 2);
                }
            }
            case 37 -> { //index
                // "0 index" acts as dup. An index beyond the stack pushes nothing.
                int n = (int) pop();
                if (n >= 0 && top - 1 - n >= 0) {
                    push(stack[top - 1 - n], isBool[top - 1 - n]);
                }
            }
            case 38 -> pop();
            case 39 -> { //roll: n j
                // j is reduced to 0..n-1. Each pass moves the top entry to the bottom of the
                // n-entry block: [a b c] with "3 1 roll" becomes [c a b], and -1 turns into 2
                // passes, giving [b c a].
                int j = (int) pop();
                int n = (int) pop();
                if (n > 0 && n <= top) {
                    j = ((j % n) + n) % n;
                    for (int k = 0; k < j; k++) {
                        //move the top element down n-1 places
                        for (int p = top - 1; p > top - n; p--) {
                            swap(p, p - 1);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Moves the flags with their values, so booleans stay booleans.
     */
    private void swap(int p, int q) {
        double v = stack[p];
        stack[p] = stack[q];
        stack[q] = v;
        boolean f = isBool[p];
        isBool[p] = isBool[q];
        isBool[q] = f;
    }
}
