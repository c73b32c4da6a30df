package unified.vpn.sdk

/**
 * Error of the bind task when Context.bindService refuses the bind.
 */
class ServiceBindFailedException : Exception()
