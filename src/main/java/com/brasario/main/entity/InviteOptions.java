package com.brasario.main.entity;

public class InviteOptions {
	public int resId, titleId;
}
