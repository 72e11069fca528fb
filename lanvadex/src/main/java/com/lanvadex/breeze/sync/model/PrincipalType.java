package com.lanvadex.breeze.sync.model;

/**
 * The kind of principal a sync change is about.
 */
public enum PrincipalType
{
   USER,
   GROUP
}
