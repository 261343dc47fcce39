/*
 * Stand-in for the native core libraltevio_ffi.so, which is not in the tree and can't be had here.
 * What product.c (the product's accounts) and sponsored.c (the server-built transactions) share:
 * the vault program's addresses and its WithdrawBonn instruction, as stubs/FORMATS.md fixes them.
 */
#ifndef RALTEVIO_STUB_PRODUCT_H
#define RALTEVIO_STUB_PRODUCT_H

#include "runtime.h"

/* One instruction: program, accounts in order with their roles, data. */
typedef struct Meta {
    uint8_t key[32];
    uint8_t signer, writable;
} Meta;
typedef struct Ix {
    uint8_t program[32];
    Meta accounts[13];
    size_t n;
    uint8_t data[16];
    size_t len;
} Ix;
void ix_add(Ix *ix, const uint8_t key[32], int signer, int writable);

/* PDA(name [, key]; vault); 0 if no bump gives an off-curve address */
int vault_pda(const uint8_t vault[32], const char *name, const uint8_t *key, uint8_t out[32]);

/* SAS: the credential PDA("credential", community vault, "verified") and the attestation
 * PDA("attestation", credential, schema, subject) */
int sas_credential(const uint8_t community[32], const uint8_t sas[32], uint8_t out[32]);
int sas_attestation(const uint8_t credential[32], const uint8_t schema[32],
                    const uint8_t subject[32], const uint8_t sas[32], uint8_t out[32]);

/* Vault instruction tags (stubs/FORMATS.md, "Vault instructions") */
enum { VAULT_ISSUE_PASS = 1, VAULT_START_ROTATION, VAULT_CANCEL_ROTATION, VAULT_WITHDRAW_BONN };

/* WithdrawBonn of amount from identity's purse to destination; 0 if an address is underivable */
int withdraw_ix(Ix *ix, const uint8_t payer[32], const uint8_t authority[32],
                const uint8_t identity[32], const uint8_t destination[32], const uint8_t mint[32],
                uint64_t amount, const uint8_t vault[32]);

/* Decodes an argument address or fails with BadAddress(what, reason), tag 1 of every error type
 * here. */
int named_address(RustCallStatus *st, const char *what, const char *b58, uint8_t out[32]);
RustBuffer address_result(const uint8_t key[32]); /* top-level String result */

void put_le64(uint8_t *p, uint64_t v);
uint64_t le64(const uint8_t *p);

#endif
