/*
 * Calls a method picked by class name, method name and parameter types through reflection. The
 * names and a copy of the type array are fixed at construction, while the target and arguments
 * come from the public fields or from each call. Any failure is logged and not thrown.
 */
package com.pelvirel.android.utils;

import com.pelvirel.android.util.MEKLog;

import java.lang.reflect.Method;

@Deprecated
public class CallbackHandler {
	private static final String TAG = CallbackHandler.class.getSimpleName();
	
	private String cbClassName_;
	private String cbMethodName_;
	private Class[] cbMethodParamClasses_;
	
	public Object instance;
	public Object[] parameters;
	
	
	public CallbackHandler(String className, String methodName, Class[] methodParamClasses, Object inst, Object[] params) {
		cbClassName_ = className;
		cbMethodName_ = methodName;
		cbMethodParamClasses_ = methodParamClasses != null ? methodParamClasses.clone() : null;
		
		this.instance = inst;
		this.parameters = params != null ? params.clone() : null;
	}
	
	
	
	public void invoke() {
		try {
			Class<?> cls = Class.forName(cbClassName_);
			// The class and method are looked up again on every call, and a null instance works
			// only when the method is static.
			Method method = cls.getMethod(cbMethodName_, cbMethodParamClasses_);
			
			method.invoke(instance, parameters);
		} catch (Exception e) {
			MEKLog.e(TAG, "invoke error", e);
		}
	}
	
	public void invoke(Object inst, Object[] params) {
		try {
			Class<?> cls = Class.forName(cbClassName_);
			Method method = cls.getMethod(cbMethodName_, cbMethodParamClasses_);
			
			method.invoke(inst, params);
		} catch (Exception e) {
			MEKLog.e(TAG, "invoke error", e);
		}
	}
}
