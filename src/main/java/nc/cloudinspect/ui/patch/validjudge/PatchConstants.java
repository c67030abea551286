package nc.cloudinspect.ui.patch.validjudge;

/**
 * 补丁的验证类型
 */
public class PatchConstants {
  // 未设置
  protected static final int TYPEUNSET = -1;

  // 下载补丁
  protected static final int DOWNPATCH = 0;

  // 版本5补丁
  protected static final int VERSION5PATCH = 1;

  // 版本6补丁
  protected static final int VERSION6PATCH = 2;

  // 无源码补丁
  protected static final int NOSRCPATCH =3;

  // 其他补丁
  protected static final int OTHERSPATCH = 10;
}
