package cn.norrovia.module.sdk.icheck;

/**
 * 实现检查是否符合条件的接口
 */
public interface ULICheck {

    /**
     * 检查是否符合条件
     *
     * @param obj 检查参数
     * @return 是否符合条件
     */
    public boolean checkResult(Object obj);
}
