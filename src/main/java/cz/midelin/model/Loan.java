/*
 * Immutable loan snapshot with helpers for the minimum payment, overdue status and paid-off
 * status.
 */
package cz.midelin.model;

import java.util.UUID;

public record Loan(
        int id,
        UUID playerUuid,
        double amount,
        double interestRate,
        double totalAmount,
        double remainingDebt,
        long nextDueDay,
        boolean active
) {
    /**
     * Vypočítá minimální splátku jako % ze zbývajícího dluhu.
     */
    public double minPayment(double minPercent) {
        // Floored at 1.0: with a debt of 200 at 5% the payment is 10, but with a debt of 10 it is
        // 1.0 rather than 0.5.
        return Math.max(remainingDebt * minPercent / 100.0, 1.0);
    }

    public boolean isOverdue(long currentDay) {
        // An inactive loan is never overdue, and the due day itself is not yet late.
        return active && currentDay > nextDueDay;
    }

    public boolean isFullyPaid() {
        // A tolerance of 0.01 absorbs rounding left by floating-point repayments.
        return remainingDebt <= 0.01;
    }
}
