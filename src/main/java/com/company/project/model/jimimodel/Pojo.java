package com.company.project.model.jimimodel;

import java.io.Serializable;

/**
 * POJO对象的基类
 */
public interface Pojo extends Serializable {

}
