/*
 * Holds Consumer, a minimal callback interface with one method, so it can be implemented with a
 * lambda.
 */
package com.tencent.game.util.stream;

public class Stream {

    //回调接口
    public interface Consumer<T> {
        void accept(T t);
    }
}
