package com.appdynamics.android.bci;

import org.objectweb.asm.ClassWriter;

/**
 * ASM ClassWriter that computes frames and resolves common super classes through ClassUtil
 *
 */
public class LoadingClassWriter extends ClassWriter  {
  private final ClassUtil classUtil;

  public LoadingClassWriter(ClassUtil classUtil) {
    super(ClassWriter.COMPUTE_FRAMES);
    this.classUtil = classUtil;
  }

  /**
   * Delegates to ClassUtil so that COMPUTE_FRAMES can merge types from the instrumented
   * application's classpath.
   */
  protected String getCommonSuperClass(String type1, String type2) {
    return classUtil.getCommonSuperClass(type1, type2);
  }
}
