package eu.branevex.peakfinder.model;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Wyszukuje odpowiednich konwerterów
 */
public class ConverterFinder {
    /**
     * Zwróć metodę obsługującą konwersję dwóch typów
     */
    public static Method findConverter(Class<?> from, Class<?> to) {
        // Only public static one-argument methods of this class are candidates; findConverter
        // itself takes two parameters, so it never matches.
        ArrayList<Method> possibleMethods = new ArrayList<>();
        for (Method method : ConverterFinder.class.getMethods()) {
            int m = method.getModifiers();
            if (Modifier.isPrivate(m)) {
                continue;
            }

            if (!Modifier.isStatic(m)) {
                continue;
            }

            Class retType = method.getReturnType();

            Class<?>[] parTyp = method.getParameterTypes();
            if (parTyp.length == 1) {
                // An exact match on both parameter and return type returns at once; assignable
                // ones are only collected.
                if (parTyp[0] == from && retType == to) {
                    // doskonale
                    return method;
                } else if (parTyp[0].isAssignableFrom(from) && to.isAssignableFrom(retType)) {
                    // możliwe
                    possibleMethods.add(method);
                }
            }
        }

        // Otherwise the first compatible method wins. getMethods has no fixed order, so with
        // several candidates the pick is unspecified. Primitives and their wrappers do not match
        // each other.
        if (possibleMethods.size() > 0) {
            return possibleMethods.get(0);
        }

        return null;
    }

}
