/*
 * Empty model class that declares no fields or methods.
 */
package com.selribex.common.model;

public class AwardButtons {
}
