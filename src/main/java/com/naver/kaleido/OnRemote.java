package com.naver.kaleido;

/**
 * Operations of other clients applied to a data type, with a replayer over them.
 */
public final class OnRemote<T extends KaleidoDataType> {
    private final T data;
    private final Replayer<T> replayer;

    private OnRemote(T data, Replayer<T> replayer) {
        this.data = data;
        this.replayer = replayer;
    }

    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnRemote<W> create(Replayer<?> replayer, PrivKaleidoData.KaleidoDataTypeImpl data,
            Class<?> received) {
        // The casts are unchecked. A wrong W only shows up as a ClassCastException where the
        // caller uses the data.
        return new OnRemote<W>((W) data, (Replayer<W>) replayer);
    }

    public T getData() {
        return data;
    }

    public Replayer<T> getReplayer() {
        return replayer;
    }
}
