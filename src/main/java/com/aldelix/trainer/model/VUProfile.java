package com.aldelix.trainer.model;

import java.io.Serializable;

/**
 * VUProfile
 * 
 * A common interface for virtual user profile data.
 */
public interface VUProfile extends Serializable
{
}
