import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Calls one entry point as its caller would: java Example Class.method arg...
 * Ints and booleans are parsed, an Exception is made with the argument as its text, and each CLOB
 * or BLOB parameter gets a new stand-in LOB (in a one-element array where the method wants one).
 * Calls the method (on a new instance when it is not static), prints the returned value, then what
 * was written into each LOB.
 */
public class Example
{
    public static void main(String[] args) throws Throwable
    {
        int dot = args[0].lastIndexOf('.');
        Class<?> cls = Class.forName("oracle.context.isearch." + args[0].substring(0, dot));
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(args[0].substring(dot + 1)) && plainParameters(m) == args.length - 1) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + args[0] + " takes " + (args.length - 1) + " arguments");
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        Object[] lobs = new Object[types.length];
        for (int i = 0, a = 1; i < types.length; i++) {
            Class<?> t = types[i].isArray() ? types[i].getComponentType() : types[i];
            if (isLob(t)) {
                lobs[i] = t == CLOB.class ? new CLOB() : new BLOB();
                values[i] = lobs[i];
                if (types[i].isArray()) {
                    values[i] = Array.newInstance(t, 1);
                    Array.set(values[i], 0, lobs[i]);
                }
            } else if (t == int.class) {
                values[i] = Integer.parseInt(args[a++]);
            } else if (t == boolean.class) {
                values[i] = Boolean.parseBoolean(args[a++]);
            } else if (t == Exception.class) {
                values[i] = new Exception(args[a++]);
            } else {
                values[i] = args[a++];
            }
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getConstructor().newInstance();
        try {
            System.out.println(method.invoke(target, values));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        for (Object lob : lobs) {
            if (lob instanceof CLOB) {
                System.out.println(lob);
            } else if (lob instanceof BLOB) {
                System.out.write(((BLOB) lob).getBytes());
                System.out.println();
            }
        }
        System.exit(0);
    }

    /* Counts the parameters that come from the command line, that is all but the LOBs. */
    private static int plainParameters(Method m)
    {
        int n = 0;
        for (Class<?> t : m.getParameterTypes()) {
            if (!isLob(t.isArray() ? t.getComponentType() : t)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isLob(Class<?> t)
    {
        return t == CLOB.class || t == BLOB.class;
    }
}
