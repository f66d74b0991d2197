package service

/**
 * The core service as the initializer module registers it; serviceimpl.DefaultService is the one
 * implementation.
 */
interface Service
