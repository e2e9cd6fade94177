/*
 * Holds a mutable integer x/y pair and converts it to and from a JSON object with keys "x" and
 * "y". fromJson builds a default Point and sets each coordinate it finds, while toJson leaves out
 * any coordinate equal to -1. Equivalence compares coordinates only after a null check, and
 * getEmpty hands out one shared lazily created instance.
 */
package fm.liveswitch;

import java.util.HashMap;

public class Point {
    /**
     * @exclude
     * @hidden
     */
    public static Point fromJson(String json) {
        return JsonSerializer.<Point>deserializeObject(json, new IFunction0<Point>() {
            public Point invoke() {
                return new Point();
            }
        }, new IAction3<Point, String, String>() {
            public void invoke(Point value, String key, String valueJson) {
                // Null keys and keys other than "x" and "y" are skipped, so absent coordinates
                // keep the constructor's 0.
                if (key != null) {
                    switch (key) {
                        case "x": {
                            value.setX(JsonSerializer.deserializeInteger(valueJson).getValue());
                            break;
                        }
                        case "y": {
                            value.setY(JsonSerializer.deserializeInteger(valueJson).getValue());
                            break;
                        }
                    }
                }
            }
        });
    }

    private static Point __empty;

    /**
     * Every caller gets the same object, so calling setX or setY on it changes what later getEmpty
     * calls return.
     */
    public static Point getEmpty() {
        if (__empty == null) {
            __empty = new Point();
        }
        return __empty;
    }

    private int __x;

    public int getX() {
        return __x;
    }

    private int __y;

    public int getY() {
        return __y;
    }

    public static boolean isEquivalent(Point value1, Point value2) {
        if (Global.equals(value1, value2)) {
            return true;
        }
        // Coordinates are compared only when Global.equals does not match and both arguments are
        // non-null, so isEquivalentNoCheck never receives null.
        if (value1 == null || value2 == null) {
            return false;
        }
        return isEquivalentNoCheck(value1, value2);
    }

    public boolean isEquivalent(Point value) {
        return isEquivalent(this, value);
    }

    private static boolean isEquivalentNoCheck(Point value1, Point value2) {
        return value1.getX() == value2.getX() && value1.getY() == value2.getY();
    }

    public Point() {
        setX(0);
        setY(0);
    }

    public Point(int x, int y) {
        setX(x);
        setY(y);
    }

    public void setX(int value) {
        __x = value;
    }

    public void setY(int value) {
        __y = value;
    }

    public static String toJson(final Point value) {
        return JsonSerializer.serializeObject(value, new IAction2<Point, HashMap<String, String>>() {
            public void invoke(Point obj, HashMap<String, String> jsonObject) {
                // The callback reads the captured value rather than obj. A coordinate of -1 is not
                // written, so Point(-1, 5) produces JSON with only "y", which fromJson reads back
                // as (0, 5).
                if (value.getX() != -1) {
                    HashMapExtensions.set(HashMapExtensions.getItem(jsonObject), "x", JsonSerializer.serializeInteger(new NullableInteger(value.getX())));
                }
                if (value.getY() != -1) {
                    HashMapExtensions.set(HashMapExtensions.getItem(jsonObject), "y", JsonSerializer.serializeInteger(new NullableInteger(value.getY())));
                }
            }
        });
    }

    public String toJson() {
        return toJson(this);
    }

    public String toString() {
        // Point(3, 4) formats as "3,4".
        return StringExtensions.format("{0},{1}", IntegerExtensions.toString(getX()), IntegerExtensions.toString(getY()));
    }
}
