/*
 * Null-tolerant helpers that treat a null collection or array as empty and return null instead of
 * throwing on out-of-range list access.
 */
package com.engine.sdk.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
    public static int size(Collection c){
        return c==null ? 0 : c.size();
    }
    public static boolean isEmpty(Collection c){
        return c==null || c.size()==0;
    }
    public static boolean isNotEmpty(Collection c){
        return !isEmpty(c);
    }
    public static boolean isEmpty(int[] arr){
        return arr==null || arr.length==0;
    }
    public static <E> boolean isEmpty(E[] arr){
        return arr==null || arr.length==0;
    }

    /**
     * Duplicates collapse and element order is not kept; a null or empty array gives an empty set.
     */
    public static <E> Set<E> uniqueSet(E[] arr){
        Set<E> set=new HashSet<>();
        if (!isEmpty(arr)){
            for (E e : arr) {
                set.add(e);
            }
        }
        return set;
    }
    public static <E> E get(List<E> lst,int pos){
        // A null list, negative index or index at or past the size gives null; for a two-element
        // list, get(lst, 2) returns null. A stored null element also returns null.
        if (isEmpty(lst) || pos<0 || pos>=lst.size()){
            return null;
        }
        return lst.get(pos);
    }
    public static <E> E first(List<E> lst){
        return get(lst,0);
    }
    public static <E> E last(List<E> lst){
        // Guards against calling size() on a null list before computing the last index.
        if (isEmpty(lst)){
            return null;
        }
        return get(lst,lst.size()-1);
    }
}
