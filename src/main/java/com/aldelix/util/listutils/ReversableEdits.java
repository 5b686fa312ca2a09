/*
 * Supplies a do-nothing edit and a way to chain two edits into one reversible edit.
 */
package com.aldelix.util.listutils;

public class ReversableEdits {

    public final static ReversableEdit<Object> NULL = new ReversableEdit<Object>() {

        @Override
        public ReversableEdit<Object> commit(Object target) {
            // Committing changes nothing, so the same instance serves as its own reversal.
            return NULL; // edit is idempotent
        }

    };

    @SuppressWarnings("unchecked")
    public static <E> ReversableEdit<E> nullEdit() {
        return (ReversableEdit<E>) NULL;
    }

    public static <E> ReversableEdit<E> merge(final ReversableEdit<E> a, final ReversableEdit<E> b) {
        return new ReversableEdit<E>() {

            @Override
            public ReversableEdit<E> commit(E list) {
                ReversableEdit<E> a_reversal = a.commit(list);
                ReversableEdit<E> b_reversal = b.commit(list);
                // The undos run in the opposite order, b's first, because b acted on the list that
                // a left behind.
                return ReversableEdits.merge(b_reversal, a_reversal);
            }
        };
    }
}
