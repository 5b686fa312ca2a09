package com.dalvinia.com.server;

/**
 * Native adapter exposing a {@link ClassFactory} as a COM class factory.
 *
 * @param <O> the class factory being adapted
 */
public class ClassFactoryAdapter<O extends ClassFactory>
    extends NativeCOMAdapter<O>
{
    public ClassFactoryAdapter(
        final InterfaceDefinition<O> id,
        final O obj)
    {
        super(id, obj);
    }

    @Override
    public native synchronized void dispose();

    @Override
    protected native void createVtbl(O obj, int vtbl);

    private static native void initClassFactoryMethods(
        final Class<ClassFactory> clazz);

    static
    {
        // Runs once at class load, so the native method lookups exist before any adapter builds a
        // vtable.
        initClassFactoryMethods(ClassFactory.class);
    }
}
