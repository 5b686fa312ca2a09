package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Identity transform: returns its input data unchanged.
 */
public class BaseIdentityTransform implements Transform, ReadStreamableTransform, ArbitraryDataTransform, Serializable{ 
	/**
	 * Protected, so instances come from BASE_INSTANCE or from subclasses.
	 */
	protected BaseIdentityTransform(){}
	@Override
	public ByteBuffer transform(ByteBuffer[] source){
		return ByteBufferUtils.toByteBuffer(source);
	}
	@Override
	public ByteBuffer transform(ByteBuffer source){
		// Returns the caller's buffer itself, so later reads by consumers move its position.
		return source;
	}
	@Override
	public String getName(){
		return TextFactory.getText("IdentityTransform.name");
	}
	/**
	 * As this transform simply echoes the input, to either {@link #transform(ByteBuffer[]) bulk} or {@link #transform(ByteBuffer) streamed} data,
	 * the following method is trivially implemented in one line.
	 */
	@Override
	public byte readOneByte(ByteBuffer source) throws BufferUnderflowException{
		return source.get();
	}
	@Override
	public boolean equals(Object obj){
		// Equality is by exact class: all instances of one class are equal, and a subclass never
		// equals the base.
		if(obj==null)return false;
		return (this.getClass()==obj.getClass());
	}
	@Override
	public int hashCode(){
		return this.getClass().hashCode()+5;
	}
	static final BaseIdentityTransform BASE_INSTANCE=new BaseIdentityTransform();
	private static final long serialVersionUID=1L;
}
