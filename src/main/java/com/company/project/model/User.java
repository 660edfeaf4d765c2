package com.company.project.model;

import com.orm.SugarRecord;

/**
 * Stored user record handed to JiMiUserManager.updateUser(User); nothing else keeps one.
 */
public class User extends SugarRecord {

}
