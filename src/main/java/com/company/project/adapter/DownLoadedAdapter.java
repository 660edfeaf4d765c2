/*
 * Declares an empty DownLoadedAdapter class with no members.
 */
package com.company.project.adapter;

public class DownLoadedAdapter {
}
